#!/usr/bin/env python3
"""Generates the level tile maps and the placeholder tile-set images.

Run from anywhere:  python3 tools/make_maps.py [-v] [level ...]
(about a minute and a half for all levels; -v lists what could not be satisfied)

Writes
  src/main/resources/m_date/p<level>.DAT   one per level that has an object table
  src/main/resources/m_image/level{1,2,4,5,6}_tile.png, level1_0_tile.png

Map format (see unnamed/DataFile.java): big-endian short column count, short row
count, then one byte a tile, row by row.  Tiles are 16x16.  Codes used:
  0 open, 1 open decoration (drawn, never collides),
  3 solid ground and walls (the terrain, filled down to the bottom of the map),
  4 one-way ledge: holds up whatever lands on it, but the player jumps up
    through it and walks through it sideways (Actor.collideVertical stops
    moving up only at 3, collideHorizontal only at 3).  Floating ledges and
    stair steps are code 4, so they never give the player a low ceiling.

The maps are built from the object tables themselves, parsed out of
ScriptRunner.loadObjectTable and SpriteTables.getSeries* (so they follow changes to
those tables when re-run):
  * every record that stands gets ground at row (y + 1) / 16 under it (3 to 5
    tiles wide) and an open body above (3 rows); records low enough join the
    terrain, the others get a floating code-4 ledge;
  * platforms (kinds 42 and 30, still or moving; 30 moves along x in state 1 and
    along y in states 2/3 between minX and maxX) get open space along their path
    and room for a rider; under a horizontal mover there is a pit;
  * crushers (40) get a ceiling above and a shaft no ledge may catch them in;
  * markers (43) hover (they have no behaviour) and only get open space;
  * then code-4 stair steps are added (a cheapest-path search where every new
    step costs one) until the start marker (kind 44) reaches the exit gate
    (kind 25) and every standing record, and every place the player can get to
    can get back to the exit.
The route model: the player is 1 tile wide and 3 tiles tall, a jump lifts the
feet at most 36 px and crosses at most 3 columns going up (4 level or down), a
fall may drop any height and lands on the first ledge below, a platform carries
its rider along its whole path.

Python 3 standard library only.
"""

import os
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, 'src', 'main', 'java', 'main')
RES = os.path.join(ROOT, 'src', 'main', 'resources')

TILE = 16
OPEN, DECO1, DECO2, SOLID, LEDGE = 0, 1, 2, 3, 4

# The level chain, in play order.
CHAIN = [101, 102, 201, 301, 302, 303, 304, 305, 306,
         401, 402, 403, 404, 405, 406,
         601, 602, 603, 604, 605,
         701, 702, 703, 705, 706, 801,
         901, 902, 903, 904, 905]

# Player model used for the route check.
BODY = 47          # feet pixel minus head pixel
RISE = 36          # highest a jump lifts the feet
REACH = 4          # columns a jump may cross
HOP = 12           # the apex of a jump is this far above the higher end

# Kinds that do not need ground under them.
FLOATING_KINDS = {42, 30, 49, 43, 40, 73, 74, 75, 76, 77, 78}
PLATFORM_KINDS = {42, 30}


# --------------------------------------------------------------------------
# Object tables
# --------------------------------------------------------------------------

def _strip_comments(src):
    src = re.sub(r'/\*.*?\*/', '', src, flags=re.S)
    return re.sub(r'//[^\n]*', '', src)


def parse_records():
    """Returns {level: [records]} with records as 11-int lists (level records only)."""
    levels = {}
    src = _strip_comments(open(os.path.join(JAVA, 'ScriptRunner.java'), encoding='utf-8').read())
    body = src[src.index('void loadObjectTable()'):]
    body = body[:body.index('void loadMapData')]
    for m in re.finditer(r'case\s+(\d+)\s*:\s*extraData\s*=\s*new\s+short\s*\[\s*\]\s*\{([^}]*)\}', body):
        vals = [int(v) for v in re.findall(r'-?\d+', m.group(2))]
        levels[int(m.group(1))] = [vals[i:i + 11] for i in range(0, len(vals) - 10, 11)]
    src = _strip_comments(open(os.path.join(JAVA, 'SpriteTables.java'), encoding='utf-8').read())
    for fn in ('getSeriesOne', 'getSeriesTwo', 'getSeriesThree', 'getSeriesFour'):
        start = src.index('short[] ' + fn + '(')
        end = src.find('public static', start + 10)
        fbody = src[start:end if end > 0 else len(src)]
        parts = re.split(r'case\s+(\d+)\s*:', fbody)
        for i in range(1, len(parts), 2):
            level = int(parts[i])
            chunk = parts[i + 1]
            if 'return' in chunk:
                chunk = chunk[:chunk.index('return')]
            m = re.search(r'new\s+short\s*\[\s*(\d+)\s*\]', chunk)
            if not m:
                levels[level] = []
                continue
            s = [0] * int(m.group(1))
            for a in re.finditer(r's\s*\[\s*(\d+)\s*\]\s*=\s*(-?\d+)\s*;', chunk):
                s[int(a.group(1))] = int(a.group(2))
            levels[level] = [s[j:j + 11] for j in range(0, len(s) - 10, 11)]
    return levels


class Rec:
    def __init__(self, idx, r):
        self.idx = idx
        self.kind, self.state, self.flagbits, self.f3 = r[0], r[1], r[2], r[3]
        self.x, self.y, self.minx, self.maxx = r[7], r[8], r[9], r[10]

    def __repr__(self):
        return 'rec%d(kind %d @%d,%d)' % (self.idx, self.kind, self.x, self.y)


# --------------------------------------------------------------------------
# Grid and route model
# --------------------------------------------------------------------------

class Grid:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.t = [bytearray(cols) for _ in range(rows)]

    def get(self, c, r):
        if r < 0 or r >= self.rows:
            return OPEN
        return self.t[r][max(0, min(self.cols - 1, c))]

    def solid(self, c, r):
        return self.get(c, r) >= 3

    def set(self, c, r, v):
        if 0 <= c < self.cols and 0 <= r < self.rows:
            self.t[r][c] = v

    def data(self):
        return struct.pack('>hh', self.cols, self.rows) + b''.join(bytes(row) for row in self.t)


class Platform:
    """A standing surface carried by an actor: kind 42 (still) or kind 30 (still or moving)."""

    def __init__(self, rec):
        self.rec = rec
        self.lift = 22 if rec.kind == 42 else 16
        x, y = rec.x, rec.y
        self.moving = None
        if rec.kind == 30 and (rec.minx or rec.maxx):
            if rec.state == 1:
                self.moving = 'x'
            elif rec.state in (2, 3):
                self.moving = 'y'
        if self.moving == 'x':
            self.xs = (min(rec.minx, x), max(rec.maxx, x))
            self.ys = (y, y)
        elif self.moving == 'y':
            self.xs = (x, x)
            self.ys = (min(rec.minx, y), max(rec.maxx, y))
        else:
            self.xs = (x, x)
            self.ys = (y, y)

    def columns(self):
        return range((self.xs[0] - 28) // TILE, (self.xs[1] + 28) // TILE + 1)

    def feet(self):
        """Feet lines the player can stand at on this platform."""
        y0, y1 = self.ys
        out = list(range(y0, y1 + 1, 8))
        if out[-1] != y1:
            out.append(y1)
        return [y - self.lift for y in out]

    def keepout(self):
        """(c0, c1, pixel top, pixel bottom): space the platform and its rider need."""
        return ((self.xs[0] - 16) // TILE, (self.xs[1] + 16) // TILE,
                self.ys[0] - self.lift - BODY - 4, self.ys[1] + 2)


class Model:
    """Standing positions and walk/jump moves over a grid plus platforms.

    Code 3 blocks the body; codes 3, 4 and 5 hold the player up.  Code 4 ledges are passed
    through from below and sideways (Actor.collideVertical / collideHorizontal stop the player
    only at 3 going up or sideways), and a falling player lands on the first one below."""

    def __init__(self, grid, platforms):
        self.g = grid
        self.platforms = platforms
        self.rebuild()

    def _runs(self, test):
        g = self.g
        out = []
        for c in range(g.cols):
            col = [None] * g.rows
            top = -1000
            for r in range(g.rows):
                if test(g.get(c, r)):
                    top = r + 1
                else:
                    col[r] = top
            out.append(col)
        return out

    def rebuild(self):
        g = self.g
        # runtop[c][r]: the first row of the run of non-blocking cells that holds row r (-1000 when
        # it reaches the sky), or None when row r blocks.  landtop: the same for cells that do not
        # hold the player up.
        self.runtop = self._runs(lambda v: v == 3)
        self.landtop = self._runs(lambda v: v >= 3)
        pos = {}
        for c in range(g.cols):
            lst = []
            for r in range(g.rows):
                if g.get(c, r) >= 3 and self.free_rows(c, r - 3, r - 1, self.runtop):
                    lst.append(TILE * r - 1)
            pos[c] = lst
        self.groups = {}
        for i, p in enumerate(self.platforms):
            members = []
            for c in p.columns():
                if not 0 <= c < g.cols:
                    continue
                for f in p.feet():
                    if self.open_px(c, f - BODY, f):
                        if f not in pos[c]:
                            pos[c].append(f)
                        members.append((c, f))
            if p.moving:
                for m in members:
                    self.groups.setdefault(m, set()).update(members)
        for c in pos:
            pos[c].sort()
        self.pos = pos

    def free_rows(self, c, r0, r1, runs):
        c = max(0, min(self.g.cols - 1, c))
        if r1 < 0 or r1 < r0:
            return True
        r1 = min(r1, self.g.rows - 1)
        top = runs[c][r1]
        if top is None:
            return False
        return top <= max(r0, 0) or top == -1000

    def open_rows(self, c, r0, r1):
        """True when no row r0..r1 of column c blocks (rows above the map are open)."""
        return self.free_rows(c, r0, r1, self.runtop)

    def open_px(self, c, y0, y1):
        return self.open_rows(c, y0 // TILE, y1 // TILE)

    def all_positions(self):
        for c, lst in self.pos.items():
            for f in lst:
                yield (c, f)

    def jump_ok(self, p, c2, f2):
        """A walk, jump or fall from p to standing position (c2, f2)."""
        c, f = p
        rise = f - f2
        if rise > RISE or abs(c2 - c) > REACH:
            return False
        if rise > 4 and abs(c2 - c) > REACH - 1:
            return False
        if c2 == c:
            if rise <= 0:
                return False
            # straight up through a code-4 ledge
            return self.open_px(c, f2 - HOP - BODY, f)
        if abs(c2 - c) == 1 and abs(rise) <= 4:
            return True
        step = 1 if c2 > c else -1
        apex = min(f, f2) - HOP
        top = apex - BODY
        if not (self.open_px(c, top, f) and self.open_px(c2, top, f2)):
            return False
        # coming down in column c2 the player lands on the first ledge below the apex
        if f2 > apex and not self.free_rows(c2, (apex + 1) // TILE + (1 if (apex + 1) % TILE else 0),
                                             (f2 + 1) // TILE - 1, self.landtop):
            return False
        x = c + step
        while x != c2:
            if not self.open_px(x, top, min(f, f2)):
                return False
            x += step
        return True

    def moves(self, p):
        c, f = p
        out = []
        for c2 in range(max(0, c - REACH), min(self.g.cols, c + REACH + 1)):
            for f2 in self.pos[c2]:
                if (c2, f2) != p and self.jump_ok(p, c2, f2):
                    out.append((c2, f2))
        if p in self.groups:
            out.extend(self.groups[p])
        return out

    def reach(self, sources):
        seen = set(sources)
        todo = list(sources)
        while todo:
            p = todo.pop()
            for q in self.moves(p):
                if q not in seen:
                    seen.add(q)
                    todo.append(q)
        return seen

    def reverse_reach(self, targets):
        radj = {}
        for p in self.all_positions():
            for q in self.moves(p):
                radj.setdefault(q, []).append(p)
        seen = set(targets)
        todo = list(targets)
        while todo:
            q = todo.pop()
            for p in radj.get(q, ()):
                if p not in seen:
                    seen.add(p)
                    todo.append(p)
        return seen

    def landing(self, x, y):
        """The standing position a record at pixel (x, y) is on: a surface in its column between
        16 px above and 24 px below its feet."""
        c = x // TILE
        if not 0 <= c < self.g.cols:
            return []
        best = [f for f in self.pos[c] if y - 16 <= f <= y + 24]
        return [(c, f) for f in best[:1]]


TOP_ROW = 2


def ground_row(y):
    """The row under feet at pixel y.  Never above row 2: PlayerSprite kills the player (and
    Actor turns kinds 45/48 into 46) once (posY + 16) / 16 falls outside the map, i.e. with the
    feet above y = -32, and a jump from a surface on row 0 or 1 goes that high."""
    return max(TOP_ROW, y // TILE + 1)


def crusher_columns(r):
    """The columns a crusher (kind 40) covers: 128, 96 or 168 px wide by its state group."""
    half = (64, 48, 84)[min(r.state // 4, 2)]
    return range((r.x - half) // TILE, (r.x + half) // TILE + 1)


class Level:
    def __init__(self, level, raw):
        self.level = level
        self.recs = [Rec(i + 6, r) for i, r in enumerate(raw)]
        uniq, seen = [], set()
        for r in self.recs:
            key = (r.kind, r.x, r.y)
            if key not in seen:
                seen.add(key)
                uniq.append(r)
        self.uniq = uniq
        self.platforms = [Platform(r) for r in uniq if r.kind in PLATFORM_KINDS]
        self.standers = [r for r in uniq if r.kind not in FLOATING_KINDS]
        self.crushers = [r for r in uniq if r.kind == 40]
        self.markers = [r for r in uniq if r.kind == 43]
        # With several active start markers all of them move the player in the same update, so
        # the last one wins (level 705 has two); the others are left out.
        starts = [r for r in self.recs if r.kind == 44 and r.flagbits & 8]
        self.start = starts[-1] if starts else None
        self.standers = [r for r in self.standers if r.kind != 44 or r is self.start]
        self.gates = [r for r in uniq if r.kind == 25]
        xs = [r.x for r in uniq] or [0]
        ys = [r.y for r in uniq] or [0]
        self.cols = max(15, (max(xs) + 96) // TILE + 1)
        self.rows = max(20, max(ground_row(y) for y in ys) + 3)
        self.grid = Grid(self.cols, self.rows)
        self.notes = []

    # -- span helpers -------------------------------------------------------
    def half(self, r):
        return 2 if r.kind in (45, 48, 47, 24) else 1

    def anchor(self, r):
        """(ground row, first col, last col) of the ground a standing record needs."""
        g = ground_row(r.y)
        c = r.x // TILE
        h = self.half(r)
        return g, max(0, c - h), min(self.cols - 1, c + h)

    # -- build ----------------------------------------------------------------
    def build(self):
        g = self.grid
        rows, cols = self.rows, self.cols
        # cells that must stay open: 2 for the bodies of standing records, 1 for the room
        # platforms and markers need (a standing record's own ground may still go there)
        prot = [[0] * cols for _ in range(rows)]

        def protect(c0, c1, r0, r1, level=1):
            for r in range(max(0, r0), min(rows - 1, r1) + 1):
                for c in range(max(0, c0), min(cols - 1, c1) + 1):
                    prot[r][c] = max(prot[r][c], level)

        anchors = []
        for r in self.standers:
            gr, c0, c1 = self.anchor(r)
            anchors.append((gr, c0, c1, r))
        # Two anchors in one column with too little room between: trim the one whose centre is
        # farther from that column.
        changed = True
        while changed:
            changed = False
            for i in range(len(anchors)):
                for j in range(len(anchors)):
                    gi, ai, bi, ri = anchors[i]
                    gj, aj, bj, rj = anchors[j]
                    if i == j or gi >= gj or bi < aj or bj < ai:
                        continue
                    if gj - gi >= 4:
                        continue
                    # overlap with gi above gj and less than 3 open rows between
                    ci, cj = ri.x // TILE, rj.x // TILE
                    for c in range(max(ai, aj), min(bi, bj) + 1):
                        if abs(c - ci) >= abs(c - cj) and c != ci:
                            if c == ai:
                                anchors[i] = (gi, ai + 1, bi, ri)
                            elif c == bi:
                                anchors[i] = (gi, ai, bi - 1, ri)
                            else:
                                continue
                        else:
                            if c == aj:
                                anchors[j] = (gj, aj + 1, bj, rj)
                            elif c == bj:
                                anchors[j] = (gj, aj, bj - 1, rj)
                            else:
                                continue
                        changed = True
                        break
                    if changed:
                        break
                if changed:
                    break
        self.anchors = anchors
        for gr, c0, c1, r in anchors:
            protect(c0, c1, gr - 3, gr - 1, 2)
        for p in self.platforms:
            c0, c1, y0, y1 = p.keepout()
            protect(c0, c1, y0 // TILE, y1 // TILE)
        for r in self.markers:
            c = r.x // TILE
            protect(c, c, (r.y - 40) // TILE, (r.y - 1) // TILE)
        self.crusher_cells = []
        self.noledge = set()          # crusher shafts: no step or ledge may catch a crusher
        for r in self.crushers:
            c = r.x // TILE
            top = (r.y - 48) // TILE - 1      # lowest ceiling row clear of a 48 px body
            self.crusher_cells.append((c, top))
            for cc in crusher_columns(r):
                for rr in range(top + 1, rows):
                    self.noledge.add((cc, rr))

        # ---- base terrain: a floor profile filled down to the bottom ----
        pitcols = set()
        for p in self.platforms:
            if p.moving == 'x':
                for c in range((p.xs[0] - 16) // TILE, (p.xs[1] + 16) // TILE + 1):
                    pitcols.add(c)
        self.pitcols = pitcols

        def buried(c, top):
            """True if filling column c from row top down would cover a protected cell."""
            return any(prot[r][c] for r in range(max(0, top), rows))

        # candidates for the base: nothing protected below them
        cand = []
        floating = []
        for an in anchors:
            gr, c0, c1, r = an
            if (all(not buried(c, gr) for c in range(c0, c1 + 1))
                    and not any(c in pitcols for c in range(c0, c1 + 1))):
                cand.append(an)
            else:
                floating.append(an)
        # a candidate joins the base only if it is at most `terrace` rows above the lowest
        # candidate within `window` columns
        win = 12
        terrace = 2
        base = []
        for an in cand:
            gr, c0, c1, r = an
            low = max(o[0] for o in cand if o[1] - win <= c1 and o[2] + win >= c0)
            if gr >= low - terrace:
                base.append(an)
            else:
                floating.append(an)
        self.floating = floating
        # base segments: column -> row (the lower row wins where spans meet)
        segrow = {}
        for gr, c0, c1, r in base:
            for c in range(c0, c1 + 1):
                segrow[c] = max(segrow.get(c, -1), gr)
        floor = [None] * cols
        keys = sorted(segrow)
        if keys:
            for c in range(cols):
                floor[c] = segrow.get(c)
            # before the first and after the last segment: level
            for c in range(0, keys[0]):
                floor[c] = segrow[keys[0]]
            for c in range(keys[-1] + 1, cols):
                floor[c] = segrow[keys[-1]]
            # gaps between segments: stairs from the lower side up to the higher side
            i = 0
            while i < len(keys) - 1:
                a, b = keys[i], keys[i + 1]
                if b - a > 1:
                    lo, hi = segrow[a], segrow[b]
                    gap = list(range(a + 1, b))
                    if lo < hi:          # left side higher: walk from the right
                        gap.reverse()
                        lo, hi = hi, lo
                    D = lo - hi
                    q = max(0, (D + 1) // 2 - 1)       # plateaus between
                    n = len(gap)
                    if q == 0 or D > 8:
                        for c in gap:
                            floor[c] = lo
                    else:
                        w = max(1, min(3, n // (q + 1)))
                        lead = max(0, n - q * w)
                        for k, c in enumerate(gap):
                            if k < lead:
                                floor[c] = lo
                            else:
                                step = min(q, (k - lead) // w + 1)
                                floor[c] = lo - 2 * step
                i += 1
            for c in range(cols):
                if c in pitcols and c not in segrow:
                    floor[c] = None
        self.floor = floor
        # fill, staying below protected cells
        for c in range(cols):
            if floor[c] is None:
                continue
            top = floor[c]
            lowest = None
            for r in range(max(0, top), rows):
                if prot[r][c]:
                    lowest = r
            if lowest is not None:
                top = lowest + 1
            for r in range(max(0, top), rows):
                g.set(c, r, SOLID)
        # floating ledges for the other anchors
        for gr, c0, c1, r in floating:
            for c in range(c0, c1 + 1):
                if 0 <= gr < rows and prot[gr][c] < 2 and (c, gr) not in self.noledge:
                    g.set(c, gr, LEDGE)
                elif 0 <= gr < rows:
                    self.notes.append('ledge cell %d,%d under %r is protected' % (c, gr, r))
        # crushers (40) fall to the floor around them: clear their shaft down to it
        for r, (c, top) in zip(self.crushers, self.crusher_cells):
            side = [floor[x] for x in (c - 2, c + 2) if 0 <= x < cols and floor[x] is not None]
            land = max(side) if side else rows
            for cc in crusher_columns(r):
                for rr in range(max(0, (r.y - 48) // TILE), min(land, rows)):
                    if 0 <= cc < cols and g.get(cc, rr) >= 3:
                        g.set(cc, rr, OPEN)
        # crushers rise until they hit a ceiling: give them one; nothing catches them below
        for r, (c, top) in zip(self.crushers, self.crusher_cells):
            # only code 3 stops a rising actor (Actor.collideVertical)
            have_ceiling = any(g.get(c, rr) == SOLID for rr in range(max(0, top - 3), top + 1))
            if not have_ceiling:
                for cc in range(c - 1, c + 2):
                    for rr in (top - 1, top):
                        if 0 <= rr < rows and not prot[rr][cc]:
                            g.set(cc, rr, SOLID)
            rr = top + 1
            while rr < rows and not g.solid(c, rr):
                rr += 1
            if rr >= rows:
                self.notes.append('crusher %r has no ground below' % r)
        self.prot = prot
        self.model = Model(g, self.platforms)
        self.connect()
        self.decorate()

    # -- route ------------------------------------------------------------------
    def start_pos(self, m):
        s = self.start
        got = m.landing(s.x, s.y)
        if not got:
            # fall straight down
            c = s.x // TILE
            below = [f for f in m.pos.get(c, []) if f >= s.y - 16]
            got = [(c, below[0])] if below else []
        return got

    def targets(self, m):
        """[(name, positions)] each of which must be reachable."""
        out = []
        for r in self.gates:
            c = r.x // TILE
            ps = [(cc, f) for cc in (c - 1, c, c + 1) if 0 <= cc < self.cols
                  for f in m.pos[cc] if abs(f - r.y) <= 24]
            out.append(('exit %r' % r, ps))
        for r in self.standers:
            if r.kind in (25, 44):
                continue
            out.append((repr(r), m.landing(r.x, r.y)))
        return out

    def jumpable(self, m, p, c2, f2):
        return m.jump_ok(p, c2, f2)

    def step_cells(self, m, c, r):
        """Cells for a new one-way step standing surface at (c, r), or None."""
        g, prot = self.grid, self.prot
        if r < TOP_ROW or r >= self.rows or c < 0 or c >= self.cols:
            return None
        if g.get(c, r) >= 3 or prot[r][c] or (c, r) in self.noledge:
            return None
        # clear of anything solid or landable for its rider, and one more row to jump
        if not m.free_rows(c, r - 4, r - 1, m.landtop):
            return None
        for x in (c - 1, c + 1):
            if 0 <= x < self.cols and not m.open_rows(x, r - 3, r - 1):
                return None
        # not right on top of other ground (that would only make a bump)
        if r + 1 < self.rows and g.get(c, r + 1) >= 3:
            return None
        return [(c, r)]

    def plan(self, m, sources, targets):
        """Cheapest route from sources to any of targets, where standing on a new step costs 1.
        Returns the steps (lists of cells) to add, or None."""
        import heapq
        rows, cols = self.rows, self.cols
        vcache = {}

        def vcells(c, r):
            k = (c, r)
            if k not in vcache:
                vcache[k] = self.step_cells(m, c, r)
            return vcache[k]

        dist = {}
        prev = {}
        heap = []
        for p in sources:
            dist[p] = 0.0
            heapq.heappush(heap, (0.0, p))
        existing = m.pos
        done = set()
        hit = None
        while heap:
            d, u = heapq.heappop(heap)
            if u in done:
                continue
            done.add(u)
            if u in targets:
                hit = u
                break
            c, f = u
            nbrs = []
            for c2 in range(max(0, c - REACH), min(cols, c + REACH + 1)):
                for f2 in existing[c2]:
                    if (c2, f2) != u and f - f2 <= RISE and self.jumpable(m, u, c2, f2):
                        nbrs.append(((c2, f2), 0.01 * abs(c2 - c)))
                rmin = -(-(f + 1 - RISE) // TILE)
                rmax = (f + 1) // TILE + 8
                for r2 in range(max(TOP_ROW, rmin), min(rows, rmax + 1)):
                    f2 = TILE * r2 - 1
                    if f2 in existing[c2]:
                        continue
                    if vcells(c2, r2) is None:
                        continue
                    if self.jumpable(m, u, c2, f2):
                        nbrs.append(((c2, f2), (1.3 if c2 == c else 1.0) + 0.01 * abs(c2 - c)))
            if u in m.groups:
                for q in m.groups[u]:
                    nbrs.append((q, 0.01))
            for v, w in nbrs:
                nd = d + w
                if nd < dist.get(v, 1e18):
                    dist[v] = nd
                    prev[v] = u
                    heapq.heappush(heap, (nd, v))
        if hit is None:
            return None
        steps = []
        v = hit
        while v in prev:
            c2, f2 = v
            if f2 not in existing[c2]:
                steps.append(vcells(c2, (f2 + 1) // TILE))
            v = prev[v]
        return steps

    def link(self, m, sources, targetset, label, tries=6):
        for _ in range(tries):
            if m.reach(sources) & targetset:
                return True
            steps = self.plan(m, set(sources), targetset)
            if steps is None:
                self.notes.append('no route for %s' % label)
                return False
            for cells in steps:
                for x, r in cells:
                    self.grid.set(x, r, LEDGE)
                self.added += 1
            m.rebuild()
            if not (m.reach(sources) & targetset):
                continue
            # widen the new steps where there is room, unless that breaks the route
            wide = []
            for cells in steps:
                c, r = cells[0]
                for x in (c - 1, c + 1):
                    more = self.step_cells(m, x, r)
                    if more:
                        wide.extend(more)
                        for cc in more:
                            self.grid.set(cc[0], cc[1], LEDGE)
                        m.rebuild()
            if wide and not (m.reach(sources) & targetset):
                for x, r in wide:
                    self.grid.set(x, r, OPEN)
                m.rebuild()
        ok = bool(m.reach(sources) & targetset)
        if not ok:
            self.notes.append('could not link %s' % label)
        return ok

    def connect(self):
        m = self.model
        self.added = 0
        if self.start is None:
            return
        st = self.start_pos(m)
        if not st:
            self.notes.append('start marker has no ground')
            return
        notes0 = list(self.notes)
        for _ in range(5):
            self.notes = list(notes0)
            changed = False
            targets = self.targets(m)
            for name, ps in targets:
                if not ps:
                    self.notes.append('%s has no standing position' % name)
                    continue
                if not (m.reach(st) & set(ps)):
                    self.link(m, st, set(ps), 'start -> ' + name)
                    changed = True
            ex = [ps for name, ps in targets if name.startswith('exit')]
            if ex and ex[0]:
                exitset = set(ex[0])
                for name, ps in targets:
                    if name.startswith('exit') or not ps:
                        continue
                    if set(ps) & m.reverse_reach(exitset):
                        continue
                    self.link(m, ps, m.reverse_reach(exitset), name + ' -> exit')
                    changed = True
                # any other place the player can get to but not leave
                for _ in range(12):
                    reach = m.reach(st)
                    back = m.reverse_reach(exitset)
                    stuck = sorted(reach - back)
                    if not stuck:
                        break
                    changed = True
                    if not self.link(m, [stuck[0]], back, 'soft lock at %r' % (stuck[0],)):
                        break
            if not changed:
                break

    def decorate(self):
        """Code 1 on top of long flat ground here and there, code 2 on some under-surface cells."""
        g = self.grid
        for c in range(g.cols):
            for r in range(1, g.rows):
                if g.solid(c, r) and g.get(c, r - 1) == OPEN and (c * 7 + r * 3) % 11 == 0:
                    if not self.prot[r - 1][c]:
                        g.set(c, r - 1, DECO1)


# --------------------------------------------------------------------------
# PNG
# --------------------------------------------------------------------------

def png(width, height, pixels):
    """pixels: list of rows of (r, g, b, a)."""
    raw = b''.join(b'\x00' + b''.join(struct.pack('BBBB', *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


PALETTES = {
    # set: (decoration, earth, earth border, platform, platform border)
    1: ((120, 150, 90, 110), (120, 84, 52), (78, 52, 30), (170, 140, 96), (120, 96, 60)),
    2: ((140, 140, 150, 110), (112, 112, 120), (70, 70, 80), (168, 168, 176), (110, 110, 120)),
    4: ((90, 160, 90, 110), (70, 110, 60), (40, 70, 36), (130, 170, 110), (80, 120, 70)),
    5: ((190, 170, 110, 110), (170, 140, 90), (120, 96, 56), (214, 190, 140), (160, 136, 90)),
    6: ((170, 200, 220, 110), (110, 140, 170), (70, 96, 124), (180, 210, 230), (120, 150, 176)),
}


def tile_strip(pal):
    deco, earth, edge, plat, pedge = pal
    w, h = 6 * TILE, TILE
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            cell, cx = divmod(x, TILE)
            border = cx == 0 or cx == TILE - 1 or y == 0 or y == TILE - 1
            if cell == 0:
                p = (0, 0, 0, 0)
            elif cell == 1:
                p = deco if y >= 10 else (0, 0, 0, 0)
            elif cell == 2:
                p = deco[:3] + (deco[3] // 2,)
            elif cell == 3:
                p = (edge if border else earth) + (255,)
            else:
                p = (pedge if border else plat) + (255,)
            row.append(p)
        rows.append(row)
    return png(w, h, rows)


def write_images():
    out = os.path.join(RES, 'm_image')
    os.makedirs(out, exist_ok=True)
    written = []
    for s, pal in sorted(PALETTES.items()):
        path = os.path.join(out, 'level%d_tile.png' % s)
        with open(path, 'wb') as f:
            f.write(tile_strip(pal))
        written.append(path)
    path = os.path.join(out, 'level1_0_tile.png')
    with open(path, 'wb') as f:
        f.write(png(TILE, TILE, [[(24, 32, 72, 255)] * TILE for _ in range(TILE)]))
    written.append(path)
    return written


# --------------------------------------------------------------------------

def build_level(level, raw):
    lv = Level(level, raw)
    lv.build()
    return lv


def main(argv):
    only = [int(a) for a in argv[1:] if a.isdigit()]
    verbose = '-v' in argv
    records = parse_records()
    levels = [l for l in sorted(records) if records[l]]
    missing = [l for l in CHAIN if l not in levels]
    if missing:
        print('warning: no object table for', missing)
    outdir = os.path.join(RES, 'm_date')
    os.makedirs(outdir, exist_ok=True)
    for level in levels:
        if only and level not in only:
            continue
        lv = build_level(level, records[level])
        with open(os.path.join(outdir, 'p%d.DAT' % level), 'wb') as f:
            f.write(lv.grid.data())
        print('p%d.DAT %dx%d%s' % (level, lv.cols, lv.rows, '' if not lv.notes else '  (%d notes)' % len(lv.notes)))
        if verbose:
            for n in lv.notes:
                print('   ', n)
    if not only:
        for p in write_images():
            print(os.path.relpath(p, ROOT))


if __name__ == '__main__':
    main(sys.argv)
