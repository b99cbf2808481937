#!/usr/bin/env python3
"""Writes the placeholder animation sets src/main/resources/anim/K.anim and the blank sprite
images src/main/resources/m_s_image/K.png for every kind K = 0..63.

Python 3 standard library only. Run from anywhere:  python3 tools/make_anims.py

FILE FORMAT (read by main.Sprite.load; every value a big-endian short)
  region count, then x, y, w, h per region (a rectangle of the kind's image)
  frame count, then per frame: part count, per part (region, transform 0, x offset, y offset),
      then 8 box shorts: hit box left, top, right, bottom; attack box left, top, right, bottom
      (an attack box with left == right never hits)
  state count, then per state: length L, L pairs (frame, duration in ticks),
      then velX, velY, stepX, stepY (8.8 fixed point, 256 = 1 px a frame; step is added to
      the velocity every update; +y is down)

CONVENTIONS (the level maps rely on them)
  * posY is the feet line: every hit box has bottom 0 and a negative top; left/right are
    symmetric about x. Parts are drawn relative to (posX, posY); a w x h body part uses
    x offset -w/2 and y offset -h, so the image bottom sits on the feet line.
    One exception: kind 47 state 6 (the boss's ground wave) has hit box bottom -3, because
    copyTo spawns it 2 px below the boss's feet, inside the floor row; with bottom 0 its
    horizontal tile test would hit the floor and pin it in place.
  * The art faces LEFT; flags[0] mirrors it to face right (setState negates velX/stepX then).
    "Forward" speeds are therefore negative X in the table, "backward" positive.
  * Attack boxes reach in front (negative x) and only on the frames that strike.
  * Images are flat single-colour rectangles, one colour per kind. Kinds 0 and 2 (the player)
    have two cells: the body (44x48) and the weapon (32x32, another colour) beside it, so the
    striking frames show the blade. Kind 40's image is 168x40 so that the chain region
    (36,0,4,23) drawn by Actor.draw lies inside it.
  * Gravity: 160 (player), 192 (most others). 16 updates are about one second.

STATES PER KIND (index: meaning; "-> n" = where the Java code goes when the animation ends)
  0  player (PlayerSprite), 38 states. Hit box -10..10 x -44 (crouch -28, slide -22, lying -12).
     0 idle loop | 1 walk 4px | 2 run 8px | 3 crouch down ->4 | 4 crouch loop | 5 crouch roll ->4 |
     6 skid (decelerates) ->18 | 7 combat stance loop | 8 stance shuffle 2px loop |
     9 hurt knockback hop ->0/15 | 10 dying ->11 | 11 dead, lying ->respawn |
     12 jump crouch ->13 | 13 jump rise (vy -8px, g 160, 12 ticks) ->15 | 14 apex (unused, falls) |
     15 fall (gravity) loop | 16 double jump (vy -7px, 11 ticks) ->15 | 17 land ->0/1 |
     18 stand up after skid ->0 | 19 wall cling | 20/22 climb up (facing left/right) loop |
     21/23 climb down loop | 24 wall kick ->13 | 25 running jump ->15 | 26 running double jump ->15 |
     27 walking jump ->15 | 28 walking double jump ->15 | 29 slide ->0 | 30 pumping the treasure box |
     31 wait for script | 32 cheer ->0 | 33..35 short poses ->0 | 36 plunge landing ->37 | 37 rise ->0
  2  player attacking (PlayerSprite kind 2), 19 states, weapon drawn on striking frames:
     0 stance jab ->kind0 7 | 1 wall slash ->kind0 19 | 2 air slash (slow fall) ->kind0 15 |
     3 air slash 2 ->kind0 15 | 4,5,6 ground combo hits 1-3 (chain on hit) | 7 launcher ->8 |
     8 rising slash | 9 low sweep ->11 | 10 thrust | 11 finisher 1 ->12 | 12 finisher 2 ->kind0 0 |
     13 grab ->14 | 14 plunge (falls fast) until ground ->kind0 36 | 15..17 spare combo hits |
     18 short slash ->kind0 0
  1  second attacker kind (no object uses it), 11 states: 0 idle .. 9 hurt, 10 attack
  3  attacker/effect kind (no object uses it): 0 flash (ends), 1 strike
  4  dropped reward: 0 falling until ground ->1 | 1 bounce ->2 | 2 idle loop (touch = collect)
  19, 20 NPCs (name drawn above hit box top): 0 idle loop, 1 walk (spare)
  21 treasure box 32x24: 0 closed | 1 shaking while pumped | 2, 3 bursting open ->4 | 4 open
  22 level-up flash at the player: 0 plays once (16 ticks), then the actor ends itself
  23 effect: 0..3 short bursts (end themselves)
  24 companion NPC (cutscenes): 0 idle loop, 1 walk 3px loop (16 ticks)
  25 exit gate 32x48: 0 shimmer loop
  30 moving platform 48x16 (player stands at posY-16): 0 still | 1 horizontal 2px (turns at
     minX/maxX) | 2 up 1.5px | 3 down 1.5px (2 <-> 3 between the Y limits kept in minX/maxX)
  40 crusher, three widths (group offset 0: 128, 4: 96, 8: 168 wide, 40 tall): +0 falling
     (vy 1px, g 192, attack box = body) | +1 rising 2px | +2 waiting at the top | +3 resting
  41 checkpoint post (touching it stores the respawn point): 0 base slab 32x8 | 1 activated
     flash ->2 | 2 post 16x40 waiting
  42 floating platform 48x22 (player is snapped to posY-22): 0
  43 flag/sign decoration: 0..3 four looks, 2-frame flutter loops (no attack box, not solid)
  44 start marker 16x16: 0 (places the player and ends itself in one update)
  45 common enemy 24x44 (54 uses the same set): 0 idle 12 ticks | 1 walk 3px 16 ticks |
     2 recover ->0 | 3 attack (box reaches 40 px ahead on frames 2-3) ->0 | 4 flinch ->0/7 |
     5 stagger ->6 | 6 launched (vy -5px, back 2px) ->7 | 7 down/falling until ground |
     8 getting up ->9 | 9 standing ->2 | 10 grabbed ->11 | 11 thrown, falls until ground ->8 |
     12 hit by kind 3 ->7 | 13 walk (kind 54) | 14 attack 2 (kind 54) ->0
  46 effects spawned by actors: 0..15 short bursts (end themselves); 12 crusher dust;
     14 fall-out puff ->kind 4
  47 boss 1, 32x56: 0 idle | 1 approach 3px | 2, 3 spare poses | 4 windup ->5 (+wave copy) |
     5 swing (box) ->0 | 6 ground wave copy 24x16, 6px, box | 7 death ->ends | 8 crouch ->9 |
     9 leap up ->10 | 10 dive at the player, 16px down (stomp box), until ground | 11 land ->0
  48 small hopping enemy 20x16 (dies in one hit): 0 idle | 1 bite (box) ->7 | 2 hop in place
     (box) ->7 | 3 pause ->7 | 4,5,6 hops toward the player (box) ->7 | 7 fall until ground ->0 |
     8 hit ->kind 4
  49 boss 2, 32x48: 0 idle | 1 turn ->0 | 2 spare ->0 | 3 spare | 4 death fall until ground |
     5 death ->kind 4 | 6 cast windup ->7 | 7 cast (spawns 8/9/10) | 8 bolt straight 5px |
     9 bolt rising | 10 bolt sinking | 11 leap up ->12 | 12 dive at the player, 16px down
     (stomp box), until ground |
     13 run out 6px | 14 run back 6px | 15 wait off screen
  50 boss 3, 40x64, 27 states: 0 idle/summon | 1 back up 4px | 2 roar ->12 | 3 turn ->1 |
     4 spare | 5 charge 6px (box) | 6 rock resting | 7 rock impact (box) ->6 | 8 rock vanish |
     9 rock rising 8px | 10 rock falling (box) | 11 death ->kind 4 | 12 pause | 13..21 spare
     idles | 22 flinch | 23 stagger | 24 launched | 25 fall | 26 knocked down
  54 same set as 45
  59 moving hazard block 32x32 (box always on): 0 up 2px | 1 down 2px | 2 up 4px | 3 down 4px |
     4 sideways 2px | 5 sideways 4px
  61 trap 24x32: 0 idle | 1 strike (box) ->0
  63 landing dust: 0..3 short puffs (end themselves)
  all other kinds (5..18, 26..29, 31..39, 51..53, 55..58, 60, 62): one 16x16 region, one frame,
     one still state
"""

import colorsys
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir))
ANIM_DIR = os.path.join(ROOT, "src", "main", "resources", "anim")
IMAGE_DIR = os.path.join(ROOT, "src", "main", "resources", "m_s_image")

NO_BOX = (0, 0, 0, 0)
PX = 256           # one pixel a frame in 8.8 fixed point
G_PLAYER = 160     # player gravity
G = 192            # gravity of everything else
# Bosses' dives fall at the speed cap: Actor aims them one frame across per 16 px of height.
DIVE = 16 * PX


# --------------------------------------------------------------------------------------------
# PNG writing (RGB, 8 bit) with zlib/struct only
# --------------------------------------------------------------------------------------------

def _chunk(tag, data):
    body = tag + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def write_png(path, width, height, cells):
    """cells: list of (x, y, w, h, (r, g, b)); pixels outside every cell are black."""
    rows = []
    for y in range(height):
        row = bytearray(width * 3)
        for (cx, cy, cw, ch, rgb) in cells:
            if cy <= y < cy + ch:
                for x in range(max(0, cx), min(width, cx + cw)):
                    row[x * 3:x * 3 + 3] = bytes(rgb)
        rows.append(b"\x00" + bytes(row))
    data = (b"\x89PNG\r\n\x1a\n"
            + _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + _chunk(b"IDAT", zlib.compress(b"".join(rows), 9))
            + _chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(data)


def kind_colour(kind, lightness=0.55, saturation=0.65):
    hue = (kind * 0.61803398875) % 1.0
    r, g, b = colorsys.hls_to_rgb(hue, lightness, saturation)
    return (int(r * 255), int(g * 255), int(b * 255))


# --------------------------------------------------------------------------------------------
# Animation set builder
# --------------------------------------------------------------------------------------------

class Anim:
    def __init__(self, kind, cell_w, cell_h, extra_cells=()):
        """The image is one flat cell (cell_w x cell_h at 0,0) plus optional extra cells
        (x, y, w, h, rgb)."""
        self.kind = kind
        self.cell_w = cell_w
        self.cell_h = cell_h
        self.colour = kind_colour(kind)
        self.cells = [(0, 0, cell_w, cell_h, self.colour)] + list(extra_cells)
        self.width = max(c[0] + c[2] for c in self.cells)
        self.height = max(c[1] + c[3] for c in self.cells)
        self.regions = []
        self.frames = []
        self.states = {}

    # regions -----------------------------------------------------------------------------
    def region(self, x, y, w, h):
        assert w > 0 and h > 0 and x >= 0 and y >= 0, (self.kind, x, y, w, h)
        assert x + w <= self.width and y + h <= self.height, (self.kind, x, y, w, h)
        r = (x, y, w, h)
        if r not in self.regions:
            self.regions.append(r)
        return self.regions.index(r)

    def body(self, w, h, dx=0, dy=0):
        """A part showing a w x h piece of the main cell, centred on x, bottom on the feet
        line (shifted by dx, dy)."""
        assert w <= self.cell_w and h <= self.cell_h, (self.kind, w, h)
        return (self.region(0, 0, w, h), 0, -(w // 2) + dx, -h + dy)

    def part(self, x, y, w, h, ox, oy):
        return (self.region(x, y, w, h), 0, ox, oy)

    # frames ------------------------------------------------------------------------------
    def frame(self, parts, hit, atk=NO_BOX):
        assert hit[3] <= 0 and hit[1] < hit[3], (self.kind, hit)
        assert -hit[0] == hit[2], (self.kind, hit)
        f = (tuple(parts), tuple(hit), tuple(atk))
        if f not in self.frames:
            self.frames.append(f)
        return self.frames.index(f)

    def pose(self, w, h, hit=None, atk=NO_BOX, dx=0, dy=0, extra=()):
        """A frame of one body part; the hit box defaults to the drawn rectangle."""
        if hit is None:
            hit = (-(w // 2), -h, w // 2, 0)
        return self.frame([self.body(w, h, dx, dy)] + list(extra), hit, atk)

    # states ------------------------------------------------------------------------------
    def state(self, index, seq, vx=0, vy=0, sx=0, sy=0):
        assert index not in self.states, (self.kind, index)
        assert len(seq) > 0
        for fr, dur in seq:
            assert 0 <= fr < len(self.frames) and 1 <= dur <= 100, (self.kind, index, fr, dur)
        self.states[index] = (list(seq), (vx, vy, sx, sy))

    def copy_state(self, index, source):
        seq, sp = self.states[source]
        self.state(index, seq, *sp)

    # output ------------------------------------------------------------------------------
    def data(self):
        count = len(self.states)
        assert sorted(self.states) == list(range(count)), (self.kind, sorted(self.states))
        out = [len(self.regions)]
        for r in self.regions:
            out.extend(r)
        out.append(len(self.frames))
        for parts, hit, atk in self.frames:
            out.append(len(parts))
            for p in parts:
                out.extend(p)
            out.extend(hit)
            out.extend(atk)
        out.append(count)
        for i in range(count):
            seq, speeds = self.states[i]
            out.append(len(seq))
            for fr, dur in seq:
                out.extend((fr, dur))
            out.extend(speeds)
        return struct.pack(">%dh" % len(out), *out)


def seq(*pairs):
    return list(pairs)


# --------------------------------------------------------------------------------------------
# The player: kinds 0 and 2
# --------------------------------------------------------------------------------------------

STAND = (-10, -44, 10, 0)
CROUCH = (-10, -28, 10, 0)
SLIDE = (-10, -22, 10, 0)
LYING = (-10, -12, 10, 0)

WEAPON_X = 44  # the weapon cell sits right of the 44x48 body cell


def player_anim(kind):
    a = Anim(kind, 44, 48, extra_cells=[(WEAPON_X, 0, 32, 32, (240, 230, 200))])
    a.colour = (60, 110, 220)
    a.cells[0] = (0, 0, 44, 48, a.colour)
    return a


def blade_h(a, length, ox, oy):
    """Horizontal blade piece: drawn from x offset ox (its left end) at height oy."""
    return a.part(WEAPON_X, 0, length, 6, ox, oy)


def blade_v(a, length, ox, oy):
    return a.part(WEAPON_X, 0, 6, length, ox, oy)


def build_player():
    a = player_anim(0)
    f = {}
    f["stand"] = a.pose(20, 44, STAND)
    f["breathe"] = a.pose(20, 43, STAND)
    f["walk1"] = a.pose(22, 44, STAND)
    f["walk2"] = a.pose(18, 43, STAND)
    f["walk3"] = a.pose(22, 43, STAND)
    f["walk4"] = a.pose(18, 44, STAND)
    f["run1"] = a.pose(26, 42, STAND)
    f["run2"] = a.pose(20, 40, STAND)
    f["run3"] = a.pose(26, 41, STAND)
    f["run4"] = a.pose(20, 42, STAND)
    f["crouching"] = a.pose(22, 34, STAND)
    f["crouch"] = a.pose(22, 28, CROUCH)
    f["crouch2"] = a.pose(24, 27, CROUCH)
    f["roll1"] = a.pose(26, 24, CROUCH)
    f["roll2"] = a.pose(24, 26, CROUCH)
    f["skid"] = a.pose(26, 40, STAND)
    f["stance"] = a.pose(24, 40, STAND)
    f["stance2"] = a.pose(24, 39, STAND)
    f["shuffle1"] = a.pose(26, 40, STAND)
    f["shuffle2"] = a.pose(22, 40, STAND)
    f["hurt1"] = a.pose(24, 40, STAND, dx=2)
    f["hurt2"] = a.pose(22, 38, STAND, dx=3)
    f["dying1"] = a.pose(26, 34, STAND)
    f["dying2"] = a.pose(30, 24, STAND)
    f["lying"] = a.pose(40, 12, LYING)
    f["lying2"] = a.pose(40, 10, LYING)
    f["prejump"] = a.pose(22, 36, STAND)
    f["jump1"] = a.pose(18, 46, STAND)
    f["jump2"] = a.pose(20, 42, STAND)
    f["apex"] = a.pose(24, 38, STAND)
    f["fall1"] = a.pose(22, 44, STAND)
    f["fall2"] = a.pose(24, 44, STAND)
    f["land"] = a.pose(24, 32, STAND)
    f["cling"] = a.pose(18, 44, STAND)
    f["climb1"] = a.pose(18, 46, STAND)
    f["climb2"] = a.pose(18, 42, STAND)
    f["kick"] = a.pose(24, 40, STAND, dx=3)
    f["slide1"] = a.pose(32, 22, SLIDE)
    f["slide2"] = a.pose(30, 22, SLIDE)
    f["pump1"] = a.pose(22, 36, STAND)
    f["pump2"] = a.pose(22, 32, STAND)
    f["cheer1"] = a.pose(20, 48, STAND)
    f["cheer2"] = a.pose(24, 46, STAND)
    f["bow"] = a.pose(24, 38, STAND)
    f["impact"] = a.pose(28, 26, CROUCH)

    a.state(0, seq((f["stand"], 8), (f["breathe"], 8)))
    a.state(1, seq((f["walk1"], 3), (f["walk2"], 3), (f["walk3"], 3), (f["walk4"], 3)), vx=-4 * PX)
    a.state(2, seq((f["run1"], 2), (f["run2"], 2), (f["run3"], 2), (f["run4"], 2)), vx=-8 * PX)
    a.state(3, seq((f["crouching"], 2), (f["crouch"], 2)))
    a.state(4, seq((f["crouch"], 8), (f["crouch2"], 8)))
    a.state(5, seq((f["roll1"], 2), (f["roll2"], 2), (f["roll1"], 2), (f["roll2"], 2)), vx=-3 * PX)
    a.state(6, seq((f["skid"], 2), (f["skid"], 2), (f["skid"], 2), (f["skid"], 2)),
            vx=-4 * PX, sx=128)
    a.state(7, seq((f["stance"], 6), (f["stance2"], 6)))
    a.state(8, seq((f["shuffle1"], 3), (f["shuffle2"], 3)), vx=-2 * PX)
    a.state(9, seq((f["hurt1"], 2), (f["hurt2"], 2), (f["hurt2"], 2), (f["hurt1"], 2)),
            vx=3 * PX, vy=-2 * PX, sy=G_PLAYER)
    a.state(10, seq((f["hurt1"], 4), (f["dying1"], 4), (f["dying2"], 4), (f["lying"], 4)),
            sy=G_PLAYER)
    a.state(11, seq((f["lying"], 4), (f["lying2"], 4), (f["lying"], 4), (f["lying2"], 4)),
            sy=G_PLAYER)
    a.state(12, seq((f["prejump"], 2), (f["prejump"], 2)))
    a.state(13, seq((f["jump1"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["jump2"], 3)),
            vy=-8 * PX, sy=G_PLAYER)
    a.state(14, seq((f["apex"], 3), (f["apex"], 3)), sy=G_PLAYER)
    a.state(15, seq((f["fall1"], 3), (f["fall2"], 3)), sy=G_PLAYER)
    a.state(16, seq((f["apex"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["jump2"], 2)),
            vy=-7 * PX, sy=G_PLAYER)
    a.state(17, seq((f["land"], 2), (f["crouching"], 2)))
    a.state(18, seq((f["crouching"], 2), (f["stand"], 2)))
    a.state(19, seq((f["cling"], 8), (f["cling"], 8)))
    a.state(20, seq((f["climb1"], 3), (f["cling"], 3), (f["climb2"], 3), (f["cling"], 3)),
            vy=-2 * PX)
    a.state(21, seq((f["climb2"], 3), (f["cling"], 3), (f["climb1"], 3), (f["cling"], 3)),
            vy=3 * PX)
    a.copy_state(22, 20)
    a.copy_state(23, 21)
    a.state(24, seq((f["kick"], 2), (f["kick"], 2)))
    a.state(25, seq((f["jump1"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["apex"], 3)),
            vx=-8 * PX, vy=-8 * PX, sy=G_PLAYER)
    a.state(26, seq((f["apex"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["apex"], 2)),
            vx=-8 * PX, vy=-7 * PX, sy=G_PLAYER)
    a.state(27, seq((f["jump1"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["apex"], 3)),
            vx=-4 * PX, vy=-8 * PX, sy=G_PLAYER)
    a.state(28, seq((f["apex"], 3), (f["jump1"], 3), (f["jump2"], 3), (f["apex"], 2)),
            vx=-4 * PX, vy=-7 * PX, sy=G_PLAYER)
    a.state(29, seq((f["slide1"], 2), (f["slide2"], 2), (f["slide1"], 2), (f["slide2"], 2)),
            vx=-6 * PX, sx=192)
    a.state(30, seq((f["pump1"], 3), (f["pump2"], 3)))
    a.state(31, seq((f["stand"], 8), (f["breathe"], 8)))
    a.state(32, seq((f["cheer1"], 4), (f["cheer2"], 4), (f["cheer1"], 4), (f["cheer2"], 4)))
    a.state(33, seq((f["bow"], 4), (f["stand"], 4), (f["bow"], 4)))
    a.state(34, seq((f["cheer2"], 4), (f["stand"], 4), (f["cheer2"], 4)))
    a.state(35, seq((f["stance"], 4), (f["stance2"], 4), (f["stance"], 4)))
    a.state(36, seq((f["impact"], 3), (f["crouch"], 3), (f["crouch"], 3)))
    a.state(37, seq((f["crouching"], 3), (f["stand"], 3)))
    return a


def build_player_attack():
    a = player_anim(2)
    body = a.body(20, 44)
    low = a.body(22, 30)
    # windup: blade raised above the head; strike: blade straight ahead; follow: blade low
    up = a.frame([body, blade_v(a, 28, 4, -70)], STAND)
    strike = a.frame([a.body(24, 42), blade_h(a, 32, -42, -30)], STAND, (-44, -38, -6, -14))
    strike_long = a.frame([a.body(26, 42), blade_h(a, 32, -46, -28)], STAND, (-50, -36, -6, -12))
    strike_high = a.frame([a.body(22, 46), blade_h(a, 30, -38, -44)], STAND, (-42, -62, -4, -30))
    strike_low = a.frame([low, blade_h(a, 32, -42, -12)], CROUCH, (-44, -24, -6, 0))
    follow = a.frame([a.body(22, 42), blade_v(a, 20, -16, -22)], STAND)
    air_up = a.frame([a.body(22, 40), blade_v(a, 26, 2, -66)], STAND)
    air_strike = a.frame([a.body(24, 40), blade_h(a, 32, -42, -26)], STAND, (-44, -36, -6, -8))
    air_down = a.frame([a.body(24, 40), blade_v(a, 24, -14, -12)], STAND, (-40, -20, -6, 12))
    grab = a.frame([a.body(26, 40), blade_h(a, 20, -32, -30)], STAND, (-34, -40, -6, 0))
    plunge = a.frame([a.body(22, 44), blade_v(a, 28, -3, -10)], STAND, (-16, -10, -4, 14))
    cling = a.frame([a.body(18, 44), blade_h(a, 32, -40, -32)], STAND, (-42, -40, -6, -16))

    a.state(0, seq((up, 2), (strike, 2), (follow, 2)))
    a.state(1, seq((up, 2), (cling, 2), (cling, 2)))
    a.state(2, seq((air_up, 2), (air_strike, 2), (air_strike, 2), (follow, 2)), sy=96)
    a.state(3, seq((air_up, 2), (air_down, 2), (air_down, 2), (follow, 2)), sy=96)
    a.state(4, seq((up, 2), (strike, 2), (follow, 2)), vx=-PX)
    a.state(5, seq((up, 2), (strike_low, 2), (follow, 2)), vx=-PX)
    a.state(6, seq((up, 2), (strike_long, 2), (follow, 3)), vx=-PX)
    a.state(7, seq((up, 2), (strike_high, 2), (follow, 2)))
    a.state(8, seq((up, 2), (strike_high, 3), (follow, 2)))
    a.state(9, seq((up, 2), (strike_low, 2), (follow, 2)))
    a.state(10, seq((up, 2), (strike_long, 2), (follow, 2)), vx=-2 * PX)
    a.state(11, seq((up, 2), (strike, 2), (follow, 2)))
    a.state(12, seq((up, 2), (strike_long, 3), (follow, 3)), vx=-PX)
    a.state(13, seq((up, 2), (grab, 2), (grab, 2)))
    a.state(14, seq((plunge, 3), (plunge, 3)), vy=2 * PX, sy=256)
    a.copy_state(15, 4)
    a.copy_state(16, 5)
    a.copy_state(17, 6)
    a.state(18, seq((up, 2), (strike, 2), (follow, 2)))
    return a


# --------------------------------------------------------------------------------------------
# Generic helpers for the other kinds
# --------------------------------------------------------------------------------------------

def minimal(kind):
    a = Anim(kind, 16, 16)
    a.state(0, seq((a.pose(16, 16), 10)))
    return a


def loop2(a, w, h, dur=6, hit=None, atk=NO_BOX, dw=2):
    """Two frames, the second dw pixels narrower: a gentle flicker/breathing loop."""
    return seq((a.pose(w, h, hit, atk), dur), (a.pose(w - dw, h, hit, atk), dur))


def burst(a, sizes, dur=2):
    """An effect growing/shrinking through square sizes."""
    return seq(*[(a.pose(s, s), dur) for s in sizes])


# --------------------------------------------------------------------------------------------
# Kinds
# --------------------------------------------------------------------------------------------

def build_kind1():
    a = Anim(1, 32, 48)
    hb = (-10, -44, 10, 0)
    idle = loop2(a, 20, 44, 6, hb)
    for s in range(10):
        a.state(s, idle, vx=(-3 * PX if s == 1 else 0))
    a.state(10, seq((a.pose(24, 44, hb), 2), (a.pose(28, 44, hb, (-42, -38, -6, -12)), 2),
                    (a.pose(24, 44, hb), 2)))
    return a


def build_kind3():
    a = Anim(3, 32, 32)
    a.state(0, burst(a, (8, 16, 24, 16), 2))
    a.state(1, seq((a.pose(24, 24), 2), (a.pose(32, 24, None, (-40, -24, -4, 0)), 2),
                   (a.pose(24, 24), 2)))
    return a


def build_drop():
    a = Anim(4, 12, 12)
    hb = (-6, -12, 6, 0)
    a.state(0, seq((a.pose(12, 12, hb), 3), (a.pose(10, 12, hb), 3)), vy=PX, sy=G)
    a.state(1, seq((a.pose(12, 8, hb), 3), (a.pose(12, 12, hb), 3), (a.pose(10, 12, hb), 3)))
    a.state(2, seq((a.pose(12, 12, hb), 6), (a.pose(10, 12, hb), 6)))
    return a


def build_npc(kind):
    a = Anim(kind, 24, 48)
    hb = (-10, -48, 10, 0)
    a.state(0, seq((a.pose(20, 48, hb), 8), (a.pose(20, 47, hb), 8)))
    a.state(1, seq((a.pose(22, 48, hb), 4), (a.pose(18, 47, hb), 4),
                   (a.pose(22, 47, hb), 4), (a.pose(18, 48, hb), 4)), vx=-2 * PX)
    return a


def build_treasure():
    a = Anim(21, 32, 40)
    hb = (-16, -24, 16, 0)
    closed = a.pose(32, 24, hb)
    a.state(0, seq((closed, 10)))
    a.state(1, seq((a.pose(32, 24, hb, dx=-1), 2), (a.pose(32, 24, hb, dx=1), 2)))
    opening = seq((a.pose(32, 30, hb), 4), (a.pose(32, 40, hb), 4), (a.pose(32, 34, hb), 4))
    a.state(2, opening)
    a.state(3, opening)
    a.state(4, seq((a.pose(32, 30, hb), 10)))
    return a


def build_levelup():
    a = Anim(22, 56, 72)
    a.state(0, seq((a.pose(24, 40), 4), (a.pose(40, 56), 4), (a.pose(56, 72), 4),
                   (a.pose(32, 64), 4)))
    return a


def build_kind23():
    a = Anim(23, 32, 32)
    for s in range(4):
        a.state(s, burst(a, (8 + 4 * s, 16 + 4 * s, 12 + 4 * s), 2))
    return a


def build_companion():
    a = Anim(24, 24, 48)
    hb = (-10, -44, 10, 0)
    a.state(0, seq((a.pose(20, 44, hb), 8), (a.pose(20, 43, hb), 8)))
    a.state(1, seq((a.pose(22, 44, hb), 4), (a.pose(18, 43, hb), 4),
                   (a.pose(22, 43, hb), 4), (a.pose(18, 44, hb), 4)), vx=-3 * PX)
    return a


def build_exit():
    a = Anim(25, 32, 48)
    hb = (-16, -48, 16, 0)
    a.state(0, seq((a.pose(32, 48, hb), 8), (a.pose(28, 48, hb), 8)))
    return a


def build_moving_platform():
    a = Anim(30, 48, 16)
    hb = (-24, -16, 24, 0)
    still = a.pose(48, 16, hb)
    moving = a.pose(46, 16, hb)
    a.state(0, seq((still, 10)))
    a.state(1, seq((still, 4), (moving, 4)), vx=-2 * PX)
    a.state(2, seq((still, 4), (moving, 4)), vy=-384)
    a.state(3, seq((still, 4), (moving, 4)), vy=384)
    return a


def build_crusher():
    # Widths follow the chain positions drawn by Actor.draw for each state group.
    a = Anim(40, 168, 40)
    assert a.width >= 40 and a.height >= 23  # the chain region (36,0,4,23)
    for base, w in ((0, 128), (4, 96), (8, 168)):
        hb = (-(w // 2), -40, w // 2, 0)
        body = a.pose(w, 40, hb)
        slam = a.pose(w, 40, hb, (-(w // 2) + 2, -40, w // 2 - 2, 0))
        a.state(base + 0, seq((slam, 8)), vy=PX, sy=G)
        a.state(base + 1, seq((body, 8)), vy=-2 * PX)
        a.state(base + 2, seq((body, 8)))
        a.state(base + 3, seq((body, 8)))
    return a


def build_checkpoint():
    a = Anim(41, 32, 44)
    a.state(0, seq((a.pose(32, 8, (-16, -8, 16, 0)), 10)))
    hb = (-8, -40, 8, 0)
    post = a.pose(16, 40, hb)
    flash = a.pose(20, 44, hb)
    a.state(1, seq((flash, 3), (post, 3), (flash, 3), (post, 3)))
    a.state(2, seq((post, 10)))
    return a


def build_platform():
    a = Anim(42, 48, 22)
    a.state(0, seq((a.pose(48, 22, (-24, -22, 24, 0)), 10)))
    return a


def build_flag():
    a = Anim(43, 32, 64)
    looks = ((16, 48), (24, 48), (16, 64), (32, 32))
    for s, (w, h) in enumerate(looks):
        a.state(s, loop2(a, w, h, 4, (-(w // 2), -h, w // 2, 0)))
    return a


def build_start_marker():
    a = Anim(44, 16, 16)
    a.state(0, seq((a.pose(16, 16), 10)))
    return a


def build_soldier(kind):
    a = Anim(kind, 40, 48)
    hb = (-12, -44, 12, 0)
    low = (-12, -20, 12, 0)
    stand = a.pose(24, 44, hb)
    breathe = a.pose(24, 43, hb)
    walk = [a.pose(26, 44, hb), a.pose(22, 43, hb), a.pose(26, 43, hb), a.pose(22, 44, hb)]
    windup = a.pose(24, 44, hb, dx=3)
    hit = (-40, -34, -8, -14)
    strike1 = a.pose(36, 42, hb, hit, dx=-6)
    strike2 = a.pose(40, 42, hb, hit, dx=-8)
    recover = a.pose(26, 42, hb)
    flinch = a.pose(24, 42, hb, dx=2)
    air = a.pose(30, 30, hb)
    down = a.pose(40, 16, low)
    rising = a.pose(30, 30, low)
    a.state(0, seq((stand, 6), (breathe, 6)))
    a.state(1, seq(*[(f, 4) for f in walk]), vx=-3 * PX)
    a.state(2, seq((recover, 3), (stand, 3)))
    a.state(3, seq((windup, 3), (strike1, 2), (strike2, 2), (recover, 3)))
    a.state(4, seq((flinch, 2), (flinch, 2), (recover, 2)), vx=PX)
    a.state(5, seq((flinch, 2), (air, 2)), vx=2 * PX)
    a.state(6, seq((air, 3), (air, 3), (air, 3)), vx=2 * PX, vy=-5 * PX, sy=G)
    a.state(7, seq((down, 4), (down, 4)), sy=G)
    a.state(8, seq((down, 3), (rising, 3), (recover, 3)))
    a.state(9, seq((recover, 3), (stand, 3)))
    a.state(10, seq((air, 3), (air, 3), (air, 3)))
    a.state(11, seq((down, 2), (air, 2)), vy=PX, sy=G)
    a.state(12, seq((flinch, 2), (air, 2), (air, 2)), vx=PX)
    a.state(13, seq(*[(f, 3) for f in walk]), vx=-4 * PX)
    a.state(14, seq((windup, 2), (strike2, 3), (recover, 3)))
    return a


def build_effects():
    a = Anim(46, 40, 40)
    for s in range(16):
        sizes = (8 + (s % 4) * 4, 16 + (s % 4) * 6, 10 + (s % 4) * 4)
        a.state(s, burst(a, sizes, 2))
    # 12: dust where a crusher lands; 14: a puff before turning into a reward
    a.states.pop(12)
    a.state(12, seq((a.pose(40, 8), 3), (a.pose(32, 12), 3), (a.pose(24, 8), 3)))
    return a


def build_boss1():
    a = Anim(47, 48, 64)
    hb = (-16, -56, 16, 0)
    stand = a.pose(32, 56, hb)
    breathe = a.pose(32, 55, hb)
    walk = [a.pose(34, 56, hb), a.pose(30, 55, hb), a.pose(34, 55, hb), a.pose(30, 56, hb)]
    windup = a.pose(34, 60, hb, dx=4)
    swing_box = (-48, -50, -10, -10)
    swing = a.pose(46, 54, hb, swing_box, dx=-8)
    recover = a.pose(34, 54, hb)
    wave_hb = (-12, -19, 12, -3)  # bottom -3: spawned 2 px below the boss's feet, see above
    wave1 = a.pose(24, 16, wave_hb, (-12, -19, 12, -3), dy=-3)
    wave2 = a.pose(20, 14, wave_hb, (-12, -19, 12, -3), dy=-3)
    crouch = a.pose(36, 44, hb)
    leap = a.pose(30, 60, hb)
    stomp = a.pose(34, 52, hb, (-18, -24, 18, 0))
    dying = [a.pose(34, 50, hb), a.pose(38, 36, hb), a.pose(44, 20, hb), a.pose(48, 12, hb)]
    a.state(0, seq((stand, 5), (breathe, 5)))
    a.state(1, seq(*[(f, 3) for f in walk]), vx=-3 * PX)
    a.state(2, seq((windup, 5), (stand, 5)))
    a.state(3, seq((recover, 5), (stand, 5)))
    a.state(4, seq((stand, 3), (windup, 3), (windup, 3)))
    a.state(5, seq((swing, 2), (swing, 2), (recover, 3), (stand, 2)))
    a.state(6, seq((wave1, 2), (wave2, 2)), vx=-6 * PX)
    a.state(7, seq(*[(f, 4) for f in dying]))
    a.state(8, seq((crouch, 3), (crouch, 3)))
    a.state(9, seq((leap, 3), (leap, 3), (leap, 3)), vy=-7 * PX, sy=G)
    a.state(10, seq((stomp, 4), (stomp, 4)), vy=DIVE)
    a.state(11, seq((crouch, 3), (recover, 3), (stand, 3)))
    return a


def build_hopper():
    a = Anim(48, 24, 24)
    hb = (-10, -16, 10, 0)
    sit = a.pose(20, 16, hb)
    sit2 = a.pose(20, 15, hb)
    bite_box = (-18, -14, 4, -2)
    bite = a.pose(24, 14, hb, bite_box, dx=-3)
    air = a.pose(18, 20, hb, (-14, -18, 8, 0))
    crouch = a.pose(22, 12, hb)
    hurt = a.pose(18, 14, hb)
    a.state(0, seq((sit, 5), (sit2, 5)))
    a.state(1, seq((crouch, 2), (bite, 3), (bite, 3), (sit, 2)), vx=-PX)
    a.state(2, seq((crouch, 2), (air, 3), (air, 3), (air, 3), (sit, 2)), vy=-4 * PX, sy=G)
    a.state(3, seq((sit2, 4), (sit, 4), (sit2, 4)))
    a.state(4, seq((crouch, 2), (air, 3), (air, 3), (air, 3), (air, 2)),
            vx=-2 * PX, vy=-4 * PX, sy=G)
    a.state(5, seq((crouch, 2), (air, 3), (air, 3), (air, 3), (air, 3)),
            vx=-3 * PX, vy=-5 * PX, sy=G)
    a.state(6, seq((crouch, 2), (air, 3), (air, 3), (air, 2)),
            vx=-4 * PX, vy=-3 * PX, sy=G)
    a.state(7, seq((sit, 3), (sit2, 3)), vy=PX, sy=G)
    a.state(8, seq((hurt, 3), (crouch, 3), (hurt, 3)), vx=PX, vy=-2 * PX, sy=G)
    return a


def build_boss2():
    a = Anim(49, 48, 56)
    hb = (-16, -48, 16, 0)
    stand = a.pose(32, 48, hb)
    breathe = a.pose(32, 47, hb)
    turn = a.pose(24, 48, hb)
    cast = a.pose(36, 52, hb)
    cast2 = a.pose(40, 50, hb, dx=-4)
    crouch = a.pose(36, 36, hb)
    leap = a.pose(30, 52, hb, (-18, -40, 18, 0))
    run = [a.pose(36, 46, hb, (-20, -40, 4, -8)), a.pose(32, 44, hb, (-20, -40, 4, -8))]
    bolt_hb = (-8, -12, 8, 0)
    bolt = [a.pose(16, 12, bolt_hb, bolt_hb), a.pose(14, 10, bolt_hb, bolt_hb)]
    dying = [a.pose(34, 40, hb), a.pose(40, 28, hb), a.pose(46, 16, hb), a.pose(48, 10, hb)]
    a.state(0, seq((stand, 5), (breathe, 5)))
    a.state(1, seq((turn, 3), (turn, 3), (stand, 3)))
    a.state(2, seq((breathe, 3), (stand, 3)))
    a.state(3, seq((stand, 5), (breathe, 5)))
    a.state(4, seq((dying[0], 4)), vy=PX, sy=G)
    a.state(5, seq(*[(f, 4) for f in dying]))
    a.state(6, seq((stand, 3), (cast, 3), (cast, 3)))
    a.state(7, seq((cast2, 3), (cast2, 3), (cast, 3)))
    a.state(8, seq((bolt[0], 2), (bolt[1], 2)), vx=-5 * PX)
    a.state(9, seq((bolt[0], 2), (bolt[1], 2)), vx=-5 * PX, vy=-PX)
    a.state(10, seq((bolt[0], 2), (bolt[1], 2)), vx=-5 * PX, vy=PX)
    a.state(11, seq((crouch, 3), (leap, 3), (leap, 3)), vy=-7 * PX, sy=G)
    a.state(12, seq((leap, 4), (leap, 4)), vy=DIVE)
    a.state(13, seq((run[0], 3), (run[1], 3)), vx=-6 * PX)
    a.state(14, seq((run[0], 3), (run[1], 3)), vx=-6 * PX)
    a.state(15, seq((stand, 5), (breathe, 5)))
    return a


def build_boss3():
    a = Anim(50, 48, 72)
    hb = (-20, -64, 20, 0)
    stand = a.pose(40, 64, hb)
    breathe = a.pose(40, 63, hb)
    walk = [a.pose(42, 64, hb), a.pose(38, 63, hb)]
    roar = a.pose(44, 70, hb)
    charge = [a.pose(48, 58, hb, (-32, -50, -4, -8), dx=-4), a.pose(46, 56, hb, (-32, -50, -4, -8), dx=-4)]
    flinch = a.pose(40, 62, hb, dx=3)
    air = a.pose(44, 48, hb)
    down = a.pose(48, 24, (-20, -24, 20, 0))
    dying = [a.pose(42, 56, hb), a.pose(46, 40, hb), a.pose(48, 24, hb), a.pose(48, 14, hb)]
    rock_hb = (-12, -24, 12, 0)
    rock = a.pose(24, 24, rock_hb)
    rock_fall = a.pose(24, 24, rock_hb, rock_hb)
    rock_hit = a.pose(28, 20, rock_hb, (-14, -20, 14, 0))
    rock_small = a.pose(16, 12, (-8, -12, 8, 0))
    a.state(0, seq((stand, 6), (breathe, 6)))
    a.state(1, seq((walk[0], 3), (walk[1], 3)), vx=4 * PX)
    a.state(2, seq((roar, 4), (roar, 4), (stand, 4)))
    a.state(3, seq((walk[1], 3), (stand, 3)))
    a.state(4, seq((stand, 6), (breathe, 6)))
    a.state(5, seq((charge[0], 3), (charge[1], 3)), vx=-6 * PX)
    a.state(6, seq((rock, 3), (rock, 3)))
    a.state(7, seq((rock_hit, 2), (rock_hit, 2), (rock, 2)))
    a.state(8, seq((rock, 2), (rock_small, 2), (rock_small, 2)))
    a.state(9, seq((rock, 4)), vy=-8 * PX)
    a.state(10, seq((rock_fall, 4)), vy=2 * PX, sy=128)
    a.state(11, seq(*[(f, 4) for f in dying]))
    a.state(12, seq((stand, 5), (breathe, 5)))
    for s in range(13, 22):
        a.state(s, seq((stand, 6), (breathe, 6)))
    a.state(22, seq((flinch, 2), (flinch, 2), (stand, 2)))
    a.state(23, seq((flinch, 2), (air, 2)), vx=PX)
    a.state(24, seq((air, 3), (air, 3), (air, 3)), vx=2 * PX, vy=-4 * PX, sy=G)
    a.state(25, seq((down, 4), (down, 4)), sy=G)
    a.state(26, seq((air, 2), (down, 4), (down, 4)), sy=G)
    return a


def build_hazard_block():
    a = Anim(59, 32, 32)
    hb = (-16, -32, 16, 0)
    a.state(0, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vy=-2 * PX)
    a.state(1, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vy=2 * PX)
    a.state(2, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vy=-4 * PX)
    a.state(3, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vy=4 * PX)
    a.state(4, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vx=-2 * PX)
    a.state(5, seq((a.pose(32, 32, hb, hb), 3), (a.pose(30, 32, hb, hb), 3)), vx=-4 * PX)
    return a


def build_trap():
    a = Anim(61, 32, 40)
    hb = (-12, -32, 12, 0)
    idle = a.pose(24, 32, hb)
    a.state(0, seq((idle, 8), (a.pose(24, 31, hb), 8)))
    strike = a.pose(32, 40, hb, (-30, -40, 0, -4), dx=-4)
    a.state(1, seq((a.pose(24, 36, hb), 2), (strike, 3), (strike, 3), (idle, 2)))
    return a


def build_dust():
    a = Anim(63, 40, 16)
    for s in range(4):
        w = 24 + 4 * s
        a.state(s, seq((a.pose(w - 8, 8), 2), (a.pose(w, 12), 2), (a.pose(w + 4, 8), 2)))
    return a


BUILDERS = {
    0: build_player,
    1: build_kind1,
    2: build_player_attack,
    3: build_kind3,
    4: build_drop,
    19: lambda: build_npc(19),
    20: lambda: build_npc(20),
    21: build_treasure,
    22: build_levelup,
    23: build_kind23,
    24: build_companion,
    25: build_exit,
    30: build_moving_platform,
    40: build_crusher,
    41: build_checkpoint,
    42: build_platform,
    43: build_flag,
    44: build_start_marker,
    45: lambda: build_soldier(45),
    46: build_effects,
    47: build_boss1,
    48: build_hopper,
    49: build_boss2,
    50: build_boss3,
    54: lambda: build_soldier(54),
    59: build_hazard_block,
    61: build_trap,
    63: build_dust,
}


def build(kind):
    return BUILDERS.get(kind, lambda: minimal(kind))()


def main():
    os.makedirs(ANIM_DIR, exist_ok=True)
    os.makedirs(IMAGE_DIR, exist_ok=True)
    for kind in range(64):
        a = build(kind)
        assert a.kind == kind
        with open(os.path.join(ANIM_DIR, "%d.anim" % kind), "wb") as f:
            f.write(a.data())
        write_png(os.path.join(IMAGE_DIR, "%d.png" % kind), a.width, a.height, a.cells)
        print("kind %2d: %2d regions, %3d frames, %2d states, image %dx%d"
              % (kind, len(a.regions), len(a.frames), len(a.states), a.width, a.height))


if __name__ == "__main__":
    main()
