/*
 * Models one game entity (the player, enemies, bosses, platforms, pickups and effects) whose
 * position and velocity are 8.8 fixed point, with animation, boxes and speeds taken from a Sprite
 * definition looked up by kind. init fills an actor from a short record. Each logic step, update
 * moves it through applyVelocity, which resolves tile collisions in collideHorizontal and
 * collideVertical and records the touched tile codes that isOnGround and isHitCeiling read. update
 * then runs a per-kind state machine, and draw renders the current frame and advances the
 * animation. Actors share state through GameState.actors, where slot 0 is the player, and through
 * GameScreen and GameData. setState reloads the frame, hit box and speeds from the sprite, so the
 * sprite has to be set before it is called.
 */
package main;

import unnamed.DataFile;
import unnamed.Gfx;
import unnamed.Rng;
import unnamed.TextLayout;

public class Actor {
  /**
   * Index of this actor in GameState.actors. Slots below 3 skip the on-screen and active-area
   * checks, and some behaviors spawn into slot + n.
   */
  int slot;
  int kind;
  boolean frozen;
  boolean locked;
  /**
   * flags[0] mirrors horizontally and flips the sign of horizontal speeds, and is true when facing
   * toward larger x (see isFacingPlayer). flags[1] does the same vertically. flags[3] marks the
   * actor active, and update returns false without it. flags[2] is tested by kind 21 before it
   * pushes one of the first three slots.
   */
  boolean[] flags;
  Sprite sprite;
  /**
   * Behavior and animation state that indexes the sprite tables. -1 hides the actor.
   */
  int state;
  /**
   * Frame id into sprite.frameParts and frameBoxes, or -1 when hidden.
   */
  int frame;
  /**
   * Position within the current state's frame sequence in sprite.animFrames.
   */
  private int frameIndex;
  /**
   * 8.8 fixed point: posX >> 8 is the pixel, so 100 px is 25600.
   */
  int posX;
  int posY;
  /**
   * Displacement applied per update in 8.8 units, split into sub-steps by applyVelocity.
   */
  int velX;
  int velY;
  /**
   * Added to velX once per update after the move, so it acts as acceleration. setState loads it
   * from the sprite table.
   */
  int stepX;
  int stepY;
  /**
   * baseSpeed carrying the sign of the facing. flipDirection negates it.
   */
  int dirSpeed;
  /**
   * Left, top, right and bottom in pixels relative to the position, taken from frameBoxes for the
   * current frame and mirrored when flags[0] is set.
   */
  int[] hitBox;
  int hitPoints;
  /**
   * Same layout as hitBox for the damaging region. It is rebuilt on each fillAttackBox or isHitBy
   * call.
   */
  private int[] attackBox;
  /**
   * Patrol bounds in 8.8 units. Both zero means unbounded for outOfBounds and the range checks.
   * isOutOfYRange compares posY against this same pair.
   */
  int minX;
  int maxX;
  /**
   * Per-kind pattern counter for the bosses (kinds 47, 49 and 50), stepped as each attack
   * finishes.
   */
  int phase;
  private boolean paused;
  int variant;
  /**
   * Separate sprite record whose kind is copied from this actor on each active update. It holds -1
   * until then.
   */
  Sprite renderState;
  /**
   * General per-state frame counter. Kind 64 also uses it for its flash cycle in draw, so the two
   * share one value.
   */
  private int counter;
  /**
   * Ticks spent on the current frame. A byte, compared against the per-frame duration in draw.
   */
  private byte animTick;
  /**
   * Set when the state's sequence reaches its end, and cleared only by setState.
   */
  boolean animDone;
  int targetX;
  int targetY;
  /**
   * Anchor position. Kind 40 records it to draw its chain, and kind 41 writes its own position
   * into the player's copy.
   */
  int lastX;
  int lastY;
  /**
   * Row of GameState.script this actor is waiting on in scripted mode, or -1 when none.
   */
  int scriptEntry;
  /**
   * Tile code found by the last horizontal probe on each side. applyVelocity resets it to -1 at
   * the start of each move.
   */
  int hitLeft;
  int hitRight;
  int baseSpeed;
  private boolean pendingTurn;
  int fallRate;
  /**
   * Per-kind scratch value: a tick counter for some AIs, a spawn index for kind 50, and 1 while a
   * key hint is shown for kinds 19 to 21.
   */
  private int subState;
  /**
   * Damage dealt to the player by the default branch of takeDamage.
   */
  private int attackPower;
  int startHitPoints;
  /**
   * Updates left during which takeHit and knockback ignore new hits. It is decremented once per
   * active update.
   */
  int cooldown;
  /**
   * Two values from the init record. While offsets[0] is positive, takeHit ignores every hit.
   */
  int[] offsets;
  /**
   * When set, applyVelocity zeroes horizontal motion at a ledge, a wall or the movement limits.
   */
  private boolean clipped;
  /**
   * True while a platform (kind 30 or 42) carries the player. Both actors get it in carryPlayer.
   * Kinds 45 and 50 also set it when grabbed (reaction 6).
   */
  boolean linked;
  /**
   * Horizontal speed computed at the end of a windup, so kind 47 can restore it after setState
   * resets velX.
   */
  private int savedVelX;
  /**
   * Makes collideHorizontal and collideVertical return false at once, so the actor passes through
   * tiles.
   */
  private boolean ignoreWalls;
  /**
   * When true, the animation stops on its last frame instead of looping. setState clears it, so
   * set it after calling setState.
   */
  boolean holdLastFrame;
  /**
   * Walk length counter used by tickIdle. resetIdle picks the random limit in steps of 20 updates.
   */
  private int idleTimer;
  private int idleLimit;
  int hitUp;
  int hitDown;

  /**
   * 1 makes draw and update skip the on-screen and active-area checks, as slots below 3 do.
   */
  int alwaysActive;

  /**
   * Arrays have four entries each, to match the box layout and the four flag bits. reset clears
   * them but never reallocates them.
   */
  public Actor() {
    this.lastX = 0;
    this.lastY = 0;
    this.savedVelX = 0;
    this.attackPower = 0;
    this.startHitPoints = 0;
    this.idleTimer = 0;
    this.idleLimit = 0;
    this.baseSpeed = 24;
    this.fallRate = -44;
    this.targetX = 0;
    this.targetY = 0;

    this.dirSpeed = 24;

    this.flags = new boolean[4];
    this.hitBox = new int[4];
    this.attackBox = new int[4];
    this.offsets = new int[2];
  }

  /**
   * Clears motion, animation and flags, and hides the actor (state -1, no sprite). slot, variant,
   * phase, hitPoints, minX, maxX, offsets and alwaysActive are left as they are.
   */
  public final void reset() {
    this.attackPower = 0;
    this.startHitPoints = 0;
    this.lastX = 0;
    this.lastY = 0;
    this.sprite = null;
    this.renderState = null;
    this.posX = 0;
    this.posY = 0;
    this.targetX = 0;
    this.targetY = 0;
    this.velX = 0;
    this.savedVelX = 0;
    this.velY = 0;
    this.stepX = 0;
    this.stepY = 0;
    this.counter = 0;
    for (int i = 0; i < 4; i++) {
      this.flags[i] = false;
      this.hitBox[i] = 0;
      this.attackBox[i] = 0;
    }
    this.frame = 0;
    this.animTick = 0;
    this.state = -1;
    this.frameIndex = 0;
    this.kind = 0;
    this.linked = false;
    this.subState = 0;
    this.holdLastFrame = false;
    this.animDone = false;
    this.cooldown = 0;
    this.scriptEntry = -1;
    this.clipped = false;
    this.ignoreWalls = false;
    this.pendingTurn = false;
    this.frozen = false;
    this.locked = false;
    this.paused = false;
  }

  /**
   * Reads eleven shorts at idx: kind, state, flag bits, variant, phase, the two offsets, then x,
   * y, minX and maxX in pixels, which are converted to 8.8. The sprite and the facing are assigned
   * before setState, because setState reads the sprite tables and mirrors speeds by flags[0].
   */
  public void init(short[] data, final int idx, final int slot) {
    final int index = idx;
    this.renderState = new Sprite();
    this.renderState.reset();
    this.renderState.kind = -1;
    this.slot = slot;
    this.kind = data[index];
    this.sprite = GameState.animDefs[this.kind];
    this.state = data[index + 1];
    final short flags = data[index + 2];
    // Bits 0x1 to 0x8 map to flags[0..3], so a record with bit 0x8 starts active. 0x20 sets frozen
    // and 0x40 sets locked.
    this.flags[0] = ((flags & 0x1) != 0x0);
    this.flags[1] = ((flags & 0x2) != 0x0);
    this.flags[2] = ((flags & 0x4) != 0x0);
    this.flags[3] = ((flags & 0x8) != 0x0);
    this.frozen = ((flags & 0x20) != 0x0);
    this.locked = ((flags & 0x40) != 0x0);
    // With flags[0] set and baseSpeed 24, dirSpeed is -24.
    this.dirSpeed = (this.flags[0] ? (-this.baseSpeed) : this.baseSpeed);
    this.variant = data[index + 3];
    this.phase = data[index + 4];
    this.offsets[0] = data[index + 5];
    this.offsets[1] = data[index + 6];
    // Pixel to 8.8, for example 100 becomes 25600.
    this.posX = data[index + 7] << 8;
    this.posY = data[index + 8] << 8;
    this.minX = data[index + 9] << 8;
    this.maxX = data[index + 10] << 8;
    // Runs before the per-kind setup, so the speeds come from the table and the hit points set
    // below are not overwritten.
    setState(this.state, 1);
    this.fallRate = -44;
    this.scriptEntry = -1;
    this.counter = 0;
    this.subState = 0;
    // For kinds 47, 49 and 50, hitPoints is counted down by hits taken (see takeDamage) and mirrored
    // into startHitPoints.
    switch (this.kind) {
      case 47: {
        this.hitPoints = 10000;
        this.attackPower = 70;
        this.startHitPoints = this.hitPoints;
        break;
      }
      case 49: {
        this.hitPoints = 1200;
        this.attackPower = 30;
        this.startHitPoints = this.hitPoints;
        break;
      }
      case 50: {
        this.hitPoints = 5000;
        this.attackPower = 80;
        this.startHitPoints = this.hitPoints;
        break;
      }
      case 42: {
        this.alwaysActive = 1;
        break;
      }
      case 48: {
        this.variant = 0;
        // With hitPoints 1, the first hit, which always deals at least 1, empties it.
        this.hitPoints = 1;
        this.attackPower = 0;
        break;
      }
      case 40: {
        this.lastY = this.posY;
        break;
      }
      case 45: {
        // The hundreds digit of the level id picks the variant, for example level 404 gives 4 and
        // variant 4. Other levels keep the record's variant.
        switch (GameState.levelId / 100) {
          case 3: {
            this.variant = 3;
            break;
          }
          case 4: {
            this.variant = 4;
            break;
          }
          case 6: {
            this.variant = 7;
            break;
          }
          case 7: {
            this.variant = 8;
            break;
          }
          case 9: {
            this.variant = 10;
            break;
          }
        }
        break;
      }
    }
    // && binds tighter than ||, so the slot test applies only to kind 65. Kinds 45, 54 and 66
    // always take their hit points and attack from the enemy table for their variant.
    if (this.kind == 45 || this.kind == 54 || this.kind == 66 || this.kind == 65 && this.slot > ScriptRunner.objectBase) {
      this.hitPoints = GameData.getEnemyHp(this.variant, false);
      this.attackPower = GameData.getEnemyAttack(this.variant, false);
    }
    // These kinds pass through tiles.
    if (this.kind == 38 || this.kind == 59 || this.kind == 39 || this.kind == 73 || this.kind == 74 || this.kind == 75 || this.kind == 76 || this.kind == 77 || this.kind == 78) {
      this.ignoreWalls = true;
    }
    if (this.kind == 65 && this.state >= 0 && this.state <= 9) {
      this.ignoreWalls = true;
    }
  }

  /**
   * Draws the current frame relative to the camera offset. Only in mode 7 when the camera is not panning, it then
   * advances the animation by one tick. Slots below 3 and alwaysActive actors are drawn even when
   * Physics.isOnScreen is false. Positions are 8.8 fixed point, so >> 8 gives pixels.
   */
  public final void draw(final int offsetX, final int offsetY) {
    if (this.slot < 3 || this.alwaysActive == 1 || Physics.isOnScreen(this)) {
      int screenX = (this.posX >> 8) - offsetX;
      int screenY = (this.posY >> 8) - offsetY;
      // counter++ > 50 tests the old value, so the switch sees 0 to 51, a 52-draw cycle. The tint
      // changes on draws 0 to 7 of each cycle and holds the default for the rest.
      if (this.kind == 64) {
        if (this.counter++ > 50) {
          this.counter = 0;
        }
        switch (this.counter) {
          case 0, 1, 4, 5 -> {
            Gfx.setTint(GameState.screenGraphics, 16777215);
          }
          case 2, 3, 6, 7 -> {
            Gfx.setTint(GameState.screenGraphics, 16711680);
          }
          default -> {
            Gfx.setTint(GameState.screenGraphics, 0);
          }
        }
      }
      // Draws one 23-pixel segment on each side for each 23 pixels between lastY and posY, plus
      // one. A 100-pixel gap gives 100 / 23 + 1 = 5 pairs. The side spacing depends on the state
      // group: 0 to 3, 4 to 7 or 8 to 11.
      if (this.kind == 40) {
        if (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3) {
          for (int i = 0; i < (Math.abs(this.lastY - this.posY) >> 8) / 23 + 1; ++i) {
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX - 60, (this.lastY >> 8) + i * 23 - 40 - GameState.camY, 4, 23, 36, 0);
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX + 60, (this.lastY >> 8) + i * 23 - 40 - GameState.camY, 4, 23, 36, 0);
          }
        }
        if (this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7) {
          for (int j = 0; j < (Math.abs(this.lastY - this.posY) >> 8) / 23 + 1; ++j) {
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX - 44, (this.lastY >> 8) + j * 23 - 40 - GameState.camY, 4, 23, 36, 0);
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX + 40, (this.lastY >> 8) + j * 23 - 40 - GameState.camY, 4, 23, 36, 0);
          }
        }
        if (this.state == 8 || this.state == 9 || this.state == 10 || this.state == 11) {
          for (int k = 0; k < (Math.abs(this.lastY - this.posY) >> 8) / 23 + 1; ++k) {
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX - 80, (this.lastY >> 8) + k * 23 - 40 - GameState.camY, 4, 23, 36, 0);
            Gfx.drawRegion(GameState.screenGraphics, GameScreen.levelImages[40], screenX + 76, (this.lastY >> 8) + k * 23 - 40 - GameState.camY, 4, 23, 36, 0);
          }
        }
      }
      // Each frame part is four shorts: region index, transform, x offset, y offset.
      final short[] parts = this.sprite.frameParts[this.frame];
      // Used to clamp part regions to the image and to mirror source coordinates for transformed
      // draws.
      final int width = this.sprite.image.getWidth();
      final int height = this.sprite.image.getHeight();
      for (int i = 0; i < parts.length; i += 4) {
        // regions holds four entries per region (x, y, width, height), so the region id is
        // multiplied by 4.
        final int region = parts[i] << 2;
        int transform = parts[i + 1];
        int srcX = this.sprite.regions[region];
        int srcY = this.sprite.regions[region + 1];
        int regionW = this.sprite.regions[region + 2];
        int regionH = this.sprite.regions[region + 3];
        // A region that extends past the image is trimmed. A part left with no width or height is
        // skipped.
        if (srcX + regionW > width) {
          regionW = width - srcX;
        }
        if (srcY + regionH > height) {
          regionH = height - srcY;
        }
        if (regionW > 0 && regionH > 0) {
          int drawX;
          // Mirroring the actor negates the part offset and toggles transform bit 1. flags[1]
          // toggles bit 2 in the same way.
          if (this.flags[0]) {
            drawX = screenX - parts[i + 2];
            transform ^= 1;
          } else {
            drawX = screenX + parts[i + 2];
          }
          int drawY;
          if (this.flags[1]) {
            drawY = screenY - parts[i + 3];
            transform ^= 2;
          } else {
            drawY = screenY + parts[i + 3];
          }
          int drawW;
          int drawH;
          // Bit 4 swaps width and height, and the anchor shifts so that drawX and drawY stay at
          // the top-left of the drawn area.
          if ((transform & 4) != 0) {
            if ((transform & 1) == 0) {
              drawX -= regionH;
            }
            if ((transform & 2) != 0) {
              drawY -= regionW;
            }
            drawW = regionH;
            drawH = regionW;
          } else {
            if ((transform & 1) != 0) {
              drawX -= regionW;
            }
            if ((transform & 2) != 0) {
              drawY -= regionH;
            }
            drawW = regionW;
            drawH = regionH;
          }
          // The whole image is drawn transformed and clipped to the part's rectangle, so the
          // source position is converted to where the region lands in the transformed image. For
          // transform 1 with srcX 10, regionW 20 and width 100, srcX becomes 70. Unknown codes
          // draw plain.
          switch (transform) {
            case 1: {
              srcX = width - srcX - regionW;
              break;
            }
            case 2: {
              srcY = height - srcY - regionH;
              break;
            }
            case 3: {
              srcX = width - srcX - regionW;
              srcY = height - srcY - regionH;
              break;
            }
            case 4: {
              final int oldX = srcX;
              srcX = height - srcY - regionH;
              srcY = oldX;
              break;
            }
            case 5: {
              final int oldX = srcX;
              srcX = srcY;
              srcY = oldX;
              break;
            }
            case 6: {
              final int oldX = srcX;
              srcX = height - srcY - regionH;
              srcY = width - oldX - regionW;
              break;
            }
            case 7: {
              final int oldX = srcX;
              srcX = srcY;
              srcY = width - oldX - regionW;
              break;
            }
            default: {
              transform = 0;
              break;
            }
          }
          // Parts wholly above the 320-pixel screen or below it are not drawn. Parts that straddle
          // an edge are clipped to the visible rows, so drawY -10 with drawH 30 clips from y 0
          // with height 20.
          if (drawY + drawH >= 0 && drawY < 320) {
            if (drawY < 0) {
              GameState.screenGraphics.setClip(drawX, 0, drawW, drawH + drawY);
              GameState.screenGraphics.clipRect(drawX, 0, drawW, drawH + drawY);
            } else if (drawY + drawH > 320) {
              GameState.screenGraphics.setClip(drawX, drawY, drawW, 320 - drawY);
              GameState.screenGraphics.clipRect(drawX, drawY, drawW, 320 - drawY);
            } else {
              GameState.screenGraphics.setClip(drawX, drawY, drawW, drawH);
              GameState.screenGraphics.clipRect(drawX, drawY, drawW, drawH);
            }
            // Offsetting the whole image by the source position puts the region under the clip
            // rectangle.
            if (transform == 0) {
              GameState.screenGraphics.drawImage(this.sprite.image, drawX - srcX, drawY - srcY, 20);
            } else {
              Gfx.drawTransformed(GameState.screenGraphics, this.sprite.image, drawX - srcX, drawY - srcY, transform);
            }
          }
        }
      }
      // While the gauge interaction runs, a frame and a fill bar for GameScreen.gauge are drawn
      // above the top of the hit box.
      if (this.kind == 21 && this.subState == 1) {
        Gfx.resetClip(GameState.screenGraphics);
        GameState.screenGraphics.setColor(16777215);
        GameState.screenGraphics.drawRect(screenX - 30, screenY + this.hitBox[1] - 50, 60, 5);
        Gfx.drawBar(GameState.screenGraphics, 255, screenX + 1 - 30, screenY + 1 + this.hitBox[1] - 50, GameScreen.gauge * 59 / 59, 4);
      }
      // resetClip comes first, because the clip left by the last part would cut off the label.
      if (this.kind == 20) {
        Gfx.resetClip(GameState.screenGraphics);
        TextLayout.drawText(GameState.screenGraphics, "Thôn trưởng", screenX, screenY + hitBox[1] - 5, 16777215, 0, 33);
      } else if (this.kind == 19) {
        Gfx.resetClip(GameState.screenGraphics);
        TextLayout.drawText(GameState.screenGraphics, "Hóa thương", screenX, screenY + hitBox[1] - 5, 16777215, 0, 33);
      }
    }
    // Outside the on-screen test, so actors that are not drawn still advance their animation
    // whenever draw is called.
    if (GameState.state == 7 && !GameState.cameraPanning) {
      if (this.frame != -1 && this.animTick >= 0) {
        ++this.animTick;
        // animFrames[state] holds pairs of frame and duration, so the odd index is the duration.
        // An out-of-range state or index gives -1, and the next tick then advances at once.
        final int duration = (this.state >= 0 && this.state < this.sprite.animLengths.length)
            ? (this.frameIndex >= 0 && this.frameIndex < this.sprite.animLengths[this.state]
                ? this.sprite.animFrames[this.state][(this.frameIndex << 1) + 1] : -1)
            : -1;
        if (this.animTick >= duration) {
          ++this.frameIndex;
          // At the end, holdLastFrame holds the last frame; otherwise playback restarts at 0. animDone is
          // set in both cases and stays set until the next setState.
          if (this.frameIndex >= this.sprite.animLengths[this.state]) {
            if (this.holdLastFrame) {
              --this.frameIndex;
            } else {
              this.frameIndex = 0;
            }
            this.animDone = true;
          }
          this.frame = this.sprite.frameAt(this.state, this.frameIndex);
          this.animTick = 0;
        }
      }
    }
  }

  public final boolean isAnimDone() {
    return this.animDone;
  }

  /**
   * Sets facing from the previous key bits: 0x1010 clears flags[0] and makes dirSpeed -speed,
   * 0x2040 sets it with +speed. With neither, the facing is kept. The state then restarts with
   * counter at 0.
   */
  public final void faceDirection(final int newState, final int speed) {
    if ((GameState.keysPrev & 0x1010) != 0x0) {
      this.flags[0] = false;
      this.dirSpeed = -speed;
    } else if ((GameState.keysPrev & 0x2040) != 0x0) {
      this.dirSpeed = speed;
      this.flags[0] = true;
    }
    this.counter = 0;
    setState(newState, 1);
  }

  /**
   * True when the actor is at or past the bound it is walking toward. With minX 25600, posX 25000
   * and flags[0] false, it returns true. It is never true when both bounds are 0.
   */
  private boolean outOfBounds() {
    if (this.minX == 0 && this.maxX == 0) {
      return false;
    }
    if (this.posX <= this.minX && !this.flags[0] || this.posX >= this.maxX && this.flags[0]) {
      return true;
    }
    return false;
  }

  /**
   * Tests a point 16 pixels ahead against the horizontal Physics limits (the right one widened by
   * the 240-pixel view) and the vertical camera window of 320 pixels. Edges count as blocked.
   */
  private static boolean isBlocked(final int x, final boolean right, final int y) {
    final int edge = x + (right ? 16 : -16);
    return (edge >= Physics.rightLimit + 240 && right) || (edge <= Physics.leftLimit && !right) || y >= GameState.camY + 320 || y <= GameState.camY;
  }

  /**
   * Uses collideHorizontal in probe mode, which still snaps posX against a solid tile and records
   * hitLeft or hitRight.
   */
  private boolean isWallBeside(final boolean right) {
    return (collideHorizontal(-1, true) && !right) || (collideHorizontal(1, true) && right);
  }

  /**
   * Camera view of 240 by 320 pixels. A point exactly on an edge counts as off-screen.
   */
  private static boolean isOffScreen(final int x, final int y) {
    return x >= GameState.camX + 240 || x <= GameState.camX || y >= GameState.camY + 320 || y <= GameState.camY;
  }

  /**
   * The ground test follows the argument, while the wall and limit tests use the current flags[0].
   * The shown callers pass flags[0].
   */
  private boolean blockedAhead(final boolean right) {
    return !isGroundAhead(right) || isWallBeside(this.flags[0]) || isBlocked(this.posX >> 8, this.flags[0], this.posY >> 8);
  }

  private void resetIdle() {
    this.idleTimer = 0;
    this.idleLimit = Rng.nextInt(5) * 20 + 20;
  }

  /**
   * Returns true once every idleLimit calls and restarts the count. The limit is kept, so the same
   * period repeats until resetIdle.
   */
  private boolean tickIdle() {
    this.idleTimer++;
    if (this.idleTimer >= this.idleLimit) {
      this.idleTimer = 0;
      return true;
    }
    return false;
  }

  /**
   * Swaps the sprite before setState, so the new kind's tables supply the frame, box and speeds.
   * The same kind only restarts the state.
   */
  public final void changeKind(final int newKind, final int newState) {
    if (this.kind == newKind) {
      setState(newState, 1);
      return;
    }
    this.kind = newKind;
    this.sprite = GameState.animDefs[this.kind];
    setState(newState, 1);
  }

  /**
   * Does nothing when the target slot is already active. Otherwise it copies the four flags,
   * including the active flag, and places the target 2 pixels (512) below this actor.
   */
  private void copyTo(final int target, final int newKind, final int newState) {
    if (GameState.actors[target].flags[3]) {
      return;
    }
    GameState.actors[target].flags[0] = this.flags[0];
    GameState.actors[target].flags[1] = this.flags[1];
    GameState.actors[target].flags[2] = this.flags[2];
    GameState.actors[target].flags[3] = this.flags[3];
    GameState.actors[target].posX = this.posX;
    GameState.actors[target].posY = this.posY + 512;
    GameState.actors[target].phase = this.phase;
    GameState.actors[target].subState = this.subState;
    GameState.actors[target].changeKind(newKind, newState);
  }

  /**
   * Like copyTo, but at an absolute 8.8 position and with the spawned actor passing through walls.
   */
  private void spawnAt(final int target, final int newKind, final int newState, final int x, final int y) {
    if (GameState.actors[target].flags[3]) {
      return;
    }
    GameState.actors[target].flags[0] = this.flags[0];
    GameState.actors[target].flags[1] = this.flags[1];
    GameState.actors[target].flags[2] = this.flags[2];
    GameState.actors[target].flags[3] = this.flags[3];
    GameState.actors[target].posX = x;
    GameState.actors[target].posY = y;
    GameState.actors[target].ignoreWalls = true;
    GameState.actors[target].changeKind(newKind, newState);
  }

  /**
   * dx is in pixels.
   */
  private static void shiftActor(final int dx, final int target) {
    GameState.actors[target].posX += dx << 8;
  }

  /**
   * Deactivates the actor once its animation in states 0 to 3 has ended.
   */
  private void endWhenAnimDone() {
    switch (this.state) {
      case 0:
      case 1:
      case 2:
      case 3: {
        if (this.animDone) {
          this.flags[3] = false;
          break;
        }
        break;
      }
    }
  }

  /**
   * Also releases the input lock and the pause, and restarts state 0 so animDone is cleared.
   */
  private void endAndUnlockWhenAnimDone() {
    switch (this.state) {
      case 0: {
        if (this.animDone) {
          this.flags[3] = false;
          GameScreen.inputLocked = false;
          GameScreen.paused = false;
          setState(0, 1);
          break;
        }
        break;
      }
    }
  }

  /**
   * Activates only the first inactive slot listed in GameData.bonusIds as kind 46, state 12, at
   * this position. With none free, nothing happens.
   */
  private void alertNearby(final int unusedState, final int unusedKind) {
    for (int i = 0; i < GameData.bonusIds.length; ++i) {
      if (!GameState.actors[GameData.bonusIds[i]].flags[3]) {
        copyTo(GameData.bonusIds[i], 46, 12);
        return;
      }
    }
  }

  /**
   * Runs one logic step. Returns false without changes when inactive, hidden (frame -1), outside
   * the active area for slot 3 and above unless alwaysActive, or while the camera pans. In scripted mode only
   * the script wait checks run.
   */
  public boolean update() {
    if (!this.flags[3]) {
      return false;
    }
    if (this.frame == -1) {
      return false;
    }
    // Slots 0 to 2 and alwaysActive actors run even outside Physics.isActive.
    if (this.slot >= 3 && this.alwaysActive != 1 && !Physics.isActive(this)) {
      return false;
    }
    if (GameState.cameraPanning) {
      return false;
    }
    this.renderState.kind = this.kind;
    // takeHit sets cooldown to 3 and this decrement runs before the behavior each update, so the
    // actor can be hit again three updates later.
    if (this.cooldown > 0) {
      --this.cooldown;
    }
    // Frozen actors neither move nor run behavior. They still take the scripted checks below.
    if (!this.frozen) {
      switch (this.kind) {
        case 30:
        case 40:
        case 41:
        case 4:
        case 0:
        case 24:
        case 59: {
          applyVelocity(false);
          break;
        }
        case 48:
        case 45: {
          applyVelocity(false);
          break;
        }
        case 49: {
          // At the end of the windup, setState runs first because it reloads velX from the table.
          // Then velX is set to cover the horizontal pixel gap to the player in (vertical gap /
          // 16, at least 1) updates. A 160-pixel x gap and a 48-pixel y gap give 3 steps and velX
          // 53 << 8.
          if (this.state == 11 && this.animDone) {
            setState(this.state + 1, 1);
            final int abs = Math.abs(this.posY - GameState.actors[0].posY >> 8);
            int steps = abs / 16;
            if (steps == 0) {
              steps = 1;
            }
            if (this.flags[0]) {
              this.velX = Math.abs(this.posX - GameState.actors[0].posX >> 8) / steps << 8;
            } else {
              this.velX = -(Math.abs(this.posX - GameState.actors[0].posX >> 8) / steps) << 8;
            }
            this.savedVelX = this.velX;
          }
          applyVelocity(false);
          break;
        }
        case 47: {
          // The same aim is recomputed on every update while state 9 has ended. In state 10 the
          // stored speed replaces the table speed that setState loaded.
          if (this.state == 9 && this.animDone) {
            final int abs2 = Math.abs(this.posY - GameState.actors[0].posY >> 8);
            int steps2 = abs2 / 16;
            if (steps2 == 0) {
              steps2 = 1;
            }
            if (this.flags[0]) {
              this.velX = Math.abs(this.posX - GameState.actors[0].posX >> 8) / steps2 << 8;
            } else {
              this.velX = -(Math.abs(this.posX - GameState.actors[0].posX >> 8) / steps2) << 8;
            }
            this.savedVelX = this.velX;
          } else if (this.state == 10) {
            this.velX = this.savedVelX;
          }
        }
        // Case 47 has no break, so kind 47 also arrives here and moves.
        case 50: {
          applyVelocity(false);
          break;
        }
      }
    }
    // Acceleration is applied after the move, so it affects the next update. Falling speed is
    // capped at 4096 (16 pixels per update) for all kinds except 65.
    this.velX += this.stepX;
    this.velY += this.stepY;
    if (this.kind != 65 && this.velY > 4096) {
      this.velY = 4096;
    }
    // In scripted mode, only the finishing checks for kinds 22, 63 and 46 and the script waits
    // run, and the per-kind AI is skipped.
    if (GameState.scriptRunning) {
      switch (this.kind) {
        case 22: {
          endAndUnlockWhenAnimDone();
          break;
        }
        case 63: {
          endWhenAnimDone();
          break;
        }
        case 46: {
          finishEffect();
          break;
        }
      }
      // In a scripts row, entry 0 is the wait type, and setting entry 7 to 99 marks the wait
      // finished and releases scriptEntry. Type 6 waits for the animation to end, repeated entry 4
      // times when entry 3 is positive. Types 7 and 8 wait until the actor is within one step of
      // targetX or targetY (in pixels), then drop back four states.
      if (this.scriptEntry >= 0) {
        if (GameState.script[this.scriptEntry][0] == 6) {
          if (this.animDone) {
            // animDone stays set until the next setState, so once the sequence has ended, entry 4
            // drops by one on every update until it reaches 0.
            if (GameState.script[this.scriptEntry][3] > 0) {
              GameState.script[this.scriptEntry][4]--;
              if (GameState.script[this.scriptEntry][4] == 0) {
                GameState.script[this.scriptEntry][7] = 99;
                this.scriptEntry = -1;
              }
            } else {
              GameState.script[this.scriptEntry][7] = 99;
              this.scriptEntry = -1;
            }
          }
        } else if (GameState.script[this.scriptEntry][0] == 7) {
          // With targetX 100 and velX 512, the window is 25088 to 26112, so a step cannot skip
          // past the target.
          if (this.posX >= (this.targetX << 8) - Math.abs(this.velX) && this.posX <= (this.targetX << 8) + Math.abs(this.velX)) {
            setState(this.state - 4, 1);
            GameState.script[this.scriptEntry][7] = 99;
            this.scriptEntry = -1;
          }
        } else if (GameState.script[this.scriptEntry][0] == 8 && this.posY >= (this.targetY << 8) - Math.abs(this.velY) && this.posY <= (this.targetY << 8) + Math.abs(this.velY)) {
          setState(this.state - 4, 1);
          GameState.script[this.scriptEntry][7] = 99;
          this.scriptEntry = -1;
        }
      }
      return true;
    }
    // Frozen actors end here, so their behavior never runs.
    if (this.frozen) {
      return true;
    }
    switch (this.kind) {
      // Records the last left or right press for the combo, then deactivates after the state 0
      // animation.
      case 3: {
        if (GameScreen.isLeftPressed(true)) {
          GameScreen.comboFacesRight = false;
        }
        if (GameScreen.isRightPressed(true)) {
          GameScreen.comboFacesRight = true;
        }
        switch (this.state) {
          case 0: {
            if (this.animDone) {
              this.flags[3] = false;
              this.counter = 0;
              break;
            }
            break;
          }
        }
        break;
      }
      // Pickup: stays in state 0 until it lands, then disappears (and drops alwaysActive) when it
      // overlaps the player in state 1 or 2.
      case 4: {
        this.ignoreWalls = false;
        this.pendingTurn = false;
        switch (this.state) {
          case 0: {
            if (this.isOnGround()) {
              setState(1, 1);
            }
            break;
          }
          case 1: {
            if (this.isOverlappingPlayer()) {
              this.flags[3] = false;
              this.alwaysActive = 0;
              break;
            }
            if (this.animDone) {
              setState(2, 1);
            }
            break;
          }
          case 2: {
            if (this.isOverlappingPlayer()) {
              this.flags[3] = false;
              this.alwaysActive = 0;
            }
            break;
          }
        }
        break;
      }
      // Damages the player on contact. Each state switches to its partner once the actor leaves
      // its range and the animation has ended.
      case 59: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
        }
        this.ignoreWalls = true;
        switch (this.state) {
          case 0: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(1, 1);
            }
            break;
          }
          case 1: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(0, 1);
            }
            break;
          }
          case 2: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(3, 1);
            }
            break;
          }
          case 3: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(2, 1);
            }
            break;
          }
          case 4: {
            if (this.isOutOfXRange() && this.animDone) {
              this.flipDirection(!this.flags[0]);
            }
            break;
          }
          case 5: {
            if (this.isOutOfXRange() && this.animDone) {
              setState(5, 1);
              this.flipDirection(!this.flags[0]);
            }
            break;
          }
        }
        break;
      }
      // Interaction actors: the hint shows while the player overlaps and stands in state 0, 1 or
      // 2, and is cleared once the player moves off.
      case 19:
      case 20: {
        final Actor actor = GameState.actors[0];
        if (GameState.state != 7) {
          break;
        }
        if (this.isNearPlayer() && !this.isOverlappingPlayer() && this.subState == 1) {
          GameScreen.showKeyHints(-1, -1);
          this.subState = -1;
        }
        if (this.kind == 20) {
          // GameScreen.flags[12] runs the opening sequence on level 201 from -1 to 0 to 1. At 0
          // the event starts once the player is within 40 pixels (10240).
          if (GameScreen.flags[12] == -1 && actor.kind == 0 && GameState.levelId == 201) {
            actor.changeKind(0, 1);
            GameScreen.flags[12] = 0;
            GameScreen.paused = true;
          } else if (GameScreen.flags[12] == 0 && this.isWithinX(10240)) {
            actor.changeKind(0, 0);
            GameScreen.startEvent(3, 0);
            GameScreen.flags[12] = 1;
            GameScreen.paused = false;
            break;
          }
        }
        switch (this.state) {
          case 0: {
            if (!GameScreen.paused && this.isNearPlayer() && this.isOverlappingPlayer() && (actor.state == 0 || actor.state == 1 || actor.state == 2)) {
              GameScreen.showKeyHints(5, -1);
              this.subState = 1;
              if (this.kind == 20 && GameScreen.isFirePressed(true)) {
                GameScreen.startEvent(3, 0);
                if (!this.isFacingPlayer(actor)) {
                  this.flipDirection(!this.flags[0]);
                }
              }
              if (this.kind == 19 && GameScreen.isFirePressed(true)) {
                GameScreen.startEvent(4, 0);
                break;
              }
              break;
            }
            break;
          }
        }
        break;
      }
      case 21: {
        final Actor actor2 = GameState.actors[0];
        if (this.isNearPlayer() && !this.isOverlappingPlayer() && this.subState == 1) {
          GameScreen.showKeyHints(-1, -1);
          this.subState = -1;
        }
        // Push players standing inside this actor back out of it.
        if (this.posY + (this.hitBox[1] << 8) <= GameState.actors[0].posY + (GameState.actors[0].hitBox[3] << 8) && this.posY + (this.hitBox[3] << 8) >= GameState.actors[0].posY + (GameState.actors[0].hitBox[1] << 8)) {
          int edge;
          // edge is where the two boxes just touch on the player's side. A player past it is moved
          // out by 8 pixels (2048) per update, less its velX, or placed on the edge when closer.
          // Collisions are then re-run.
          if (this.posX > GameState.actors[0].posX) {
            edge = this.posX + (this.hitBox[0] - GameState.actors[0].fillHitBox(false)[2] << 8);
            if (GameState.actors[0].posX > edge) {
              for (int j = 0; j < 3; ++j) {
                final Actor actor3 = GameState.actors[j];
                if (actor3 != null) {
                  if (actor3.flags[2]) {
                    if (actor3.flags[3]) {
                      if (actor3.posX - edge > 2048) {
                        actor3.posX -= 2048 + actor3.velX;
                      } else {
                        actor3.posX = edge;
                      }
                      actor3.collideHorizontal(-1, false);
                      actor3.collideVertical(1, false);
                    }
                  }
                }
              }
            }
          } else {
            edge = this.posX + (this.hitBox[2] - GameState.actors[0].fillHitBox(false)[0] << 8);
            if (GameState.actors[0].posX < edge) {
              for (int k = 0; k < 3; ++k) {
                final Actor actor4 = GameState.actors[k];
                if (actor4 != null) {
                  if (actor4.flags[2]) {
                    if (actor4.flags[3]) {
                      if (edge - actor4.posX > 2048) {
                        actor4.posX += 2048 - actor4.velX;
                      } else {
                        actor4.posX = edge;
                      }
                      actor4.collideHorizontal(1, false);
                      actor4.collideVertical(1, false);
                    }
                  }
                }
              }
            }
          }
        }
        switch (this.state) {
          case 0: {
            // Starts only for player kind 0 standing in state 0, 1 or 2. flags[6] shows the
            // first-time event once.
            if (!GameScreen.paused && this.isNearPlayer() && this.isOverlappingPlayer() && actor2.kind == 0 && (actor2.state == 0 || actor2.state == 1 || actor2.state == 2)) {
              GameScreen.showKeyHints(5, -1);
              this.subState = 1;
              if (GameScreen.flags[6] == -1) {
                GameScreen.startEvent(2, 13);
                GameScreen.flags[6] = 0;
              }
              // Fire turns the player to face this actor, puts the player in state 30 and starts
              // the gauge phase.
              if (GameScreen.isFirePressed(true)) {
                if (this.posX < actor2.posX) {
                  actor2.flipDirection(false);
                } else {
                  actor2.flipDirection(true);
                }
                actor2.setState(30, 1);
                setState(1, 1);
                break;
              }
              break;
            }
            break;
          }
          case 1: {
            // Each fire press adds 5. gaugeTimer++ > 5 tests the old value, so without presses the
            // gauge loses 5 every 7 updates and never goes below 0.
            if (GameScreen.isFirePressed(true)) {
              GameScreen.gauge += 5;
              GameScreen.gaugeTimer = 0;
            }
            if (GameScreen.gaugeTimer++ > 5) {
              if ((GameScreen.gauge -= 5) <= 0) {
                GameScreen.gauge = 0;
              }
              GameScreen.gaugeTimer = 0;
            }
            // Filling to 59 takes 12 presses without decay. The variant chooses the effect type
            // and the end state, 2 or 3, which then leads to 4.
            if (GameScreen.gauge >= 59) {
              actor2.setState(32, 1);
              if (this.variant == 1) {
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                setState(2, 1);
                GameScreen.gauge = 0;
              } else if (this.variant == 2) {
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1] / 2);
                setState(3, 1);
                GameScreen.gauge = 0;
              }
              GameData.restoreVitals();
              break;
            }
            break;
          }
          case 2:
          case 3: {
            if (this.animDone) {
              setState(4, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      case 22: {
        endAndUnlockWhenAnimDone();
        break;
      }
      case 23: {
        endWhenAnimDone();
        break;
      }
      // Damages the player on contact, and becomes a kind 46 state 14 effect when below the valid
      // map rows.
      case 48: {
        final Actor actor5 = GameState.actors[0];
        if (actor5.isHitBy(this) && isTargetable(actor5)) {
          actor5.knockback(this, actor5.posX < this.posX);
        }
        if (!DataFile.rowValid(((this.posY >> 8) + 16) / DataFile.tileH)) {
          this.changeKind(46, 14);
        }
        switch (this.state) {
          case 0: {
            // takeHit sits inside the condition, so hits are only processed when not paused, near
            // the player and while the AI runs.
            if (!GameScreen.paused && this.isNearPlayer() && !this.takeHit() && GameState.aiEnabled) {
              // Turns to face a targetable player within 100 pixels horizontally (25600) and 16
              // vertically (4096).
              if (this.isWithinX(25600) && this.isWithinY(4096) && isTargetable(actor5) && !this.isFacingPlayer(actor5)) {
                this.flipDirection(!this.flags[0]);
              }
              // On the second qualifying update, a moving player draws one of states 4 to 6 and a
              // standing player one of states 1 to 3.
              ++this.subState;
              if (this.subState > 1) {
                if (actor5.velX != 0) {
                  switch (Rng.nextInt(3)) {
                    case 0: {
                      setState(4, 1);
                      break;
                    }
                    case 1: {
                      setState(5, 1);
                      break;
                    }
                    case 2: {
                      setState(6, 1);
                      break;
                    }
                  }
                  if (this.posX < actor5.posX) {
                    if (!this.flags[0]) {
                      this.flags[0] = true;
                    }
                  } else if (this.posX > actor5.posX && this.flags[0]) {
                    this.flags[0] = false;
                  }
                } else {
                  switch (Rng.nextInt(3)) {
                    case 0: {
                      setState(1, 1);
                      break;
                    }
                    case 1: {
                      setState(2, 1);
                      break;
                    }
                    case 2: {
                      setState(3, 1);
                      break;
                    }
                  }
                  if (!this.isFacingPlayer(actor5)) {
                    this.flipDirection(!this.flags[0]);
                    break;
                  }
                }
                this.subState = 0;
                this.resetIdle();
                break;
              }
              break;
            }
            break;
          }
          case 1:
          case 2:
          case 3: {
            if (!this.takeHit() && this.animDone) {
              setState(7, 1);
              break;
            }
            break;
          }
          case 4:
          case 5:
          case 6: {
            if (!this.takeHit() && this.isAnimDone()) {
              setState(7, 1);
              break;
            }
            break;
          }
          case 7: {
            if (!this.takeHit() && this.isOnGround()) {
              setState(0, 1);
              break;
            }
            break;
          }
          case 8: {
            // State 8 is set by takeHit. At its end, empty hit points pay the reward and turn the
            // actor into a kind 4 pickup.
            if (this.isAnimDone()) {
              if (this.collectReward()) {
                this.changeKind(4, 0);
                break;
              }
              setState(0, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      // Loads the level numbered by variant while the player is alive and overlapping.
      case 25: {
        if (GameData.getHp(0) > 0 && Physics.isOnScreen(this) && this.isOverlappingPlayer()) {
          ScriptRunner.loadLevel(this.variant);
        }
        break;
      }
      case 61: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
        }
        switch (this.state) {
          case 0: {
            // counter++ > 120 tests the old value, so state 0 lasts 122 updates before state 1
            // plays.
            if (this.counter++ > 120) {
              this.counter = 0;
              setState(1, 1);
              break;
            }
            break;
          }
          case 1: {
            if (this.animDone) {
              setState(0, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      // Three groups of four states share one cycle: fall until landing, shake and alert, wait 22
      // updates, rise until the ceiling, hold 42 updates, fall again. Only the chain width drawn
      // in draw differs.
      case 40: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
        }
        switch (this.state) {
          case 0: {
            if (this.isOnGround()) {
              setState(3, 1);
              Physics.shakeScreen(3, 2);
              this.alertNearby(12, 46);
              break;
            }
            break;
          }
          case 1: {
            if (this.isHitCeiling()) {
              setState(2, 1);
              break;
            }
            break;
          }
          case 2: {
            if (this.counter++ > 40) {
              this.counter = 0;
              setState(0, 1);
            }
            // Recorded during the hold at the ceiling, so the chain in draw runs from this point
            // to the current position.
            this.lastX = this.posX;
            this.lastY = this.posY;
            break;
          }
          case 3: {
            if (this.counter++ > 20) {
              this.counter = 0;
              setState(1, 1);
              break;
            }
            break;
          }
          case 4: {
            if (this.isOnGround()) {
              setState(7, 1);
              Physics.shakeScreen(3, 2);
              this.alertNearby(12, 46);
              break;
            }
            break;
          }
          case 5: {
            if (this.isHitCeiling()) {
              setState(6, 1);
              break;
            }
            break;
          }
          case 6: {
            if (this.counter++ > 40) {
              this.counter = 0;
              setState(4, 1);
            }
            this.lastX = this.posX;
            this.lastY = this.posY;
            break;
          }
          case 7: {
            if (this.counter++ > 20) {
              this.counter = 0;
              setState(5, 1);
              break;
            }
            break;
          }
          case 8: {
            if (this.isOnGround()) {
              setState(11, 1);
              Physics.shakeScreen(3, 2);
              this.alertNearby(12, 46);
              break;
            }
            break;
          }
          case 9: {
            if (this.isHitCeiling()) {
              setState(10, 1);
              break;
            }
            break;
          }
          case 10: {
            if (this.counter++ > 40) {
              this.counter = 0;
              setState(8, 1);
            }
            this.lastX = this.posX;
            this.lastY = this.posY;
            break;
          }
          case 11: {
            if (this.counter++ > 20) {
              this.counter = 0;
              setState(9, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      case 41: {
        final Actor actor6 = GameState.actors[0];
        this.ignoreWalls = true;
        switch (this.state) {
          // While the player overlaps in state 1, this position is written to the player's lastX
          // and lastY, and flags[7] shows a first-time event once.
          case 1: {
            if (this.animDone) {
              setState(2, 1);
            }
            if (this.isOverlappingPlayer()) {
              if (GameScreen.flags[7] == -1) {
                GameScreen.startEvent(3, 13);
                GameScreen.flags[7] = 0;
              }
              actor6.lastX = this.posX;
              actor6.lastY = this.posY;
              break;
            }
            break;
          }
          case 2: {
            // counter stays 1 after the first re-trigger, so state 2 sends the actor back to state
            // 1 only once.
            if (this.counter == 0 && this.isOverlappingPlayer()) {
              this.counter = 1;
              setState(1, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      case 45: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
        }
        // Leaving the map, or hitPoints used up, turns the actor into kind 4.
        if (!DataFile.rowValid(((this.posY >> 8) + 16) / DataFile.tileH) || this.collectReward()) {
          this.changeKind(4, 0);
        }
        switch (this.state) {
          case 0: {
            // In range, the actor waits 7 qualifying updates, then picks attack state 3 or
            // restarts the idle. Out of range, it starts walking after 7 updates.
            if (!GameScreen.paused && this.isNearPlayer() && !this.takeHit() && GameState.aiEnabled && this.animDone) {
              // Range is 50 pixels across and 16 up or down, with the player targetable, faced and
              // on the ground.
              if (this.isPlayerInRange(50, 16) && player.isOnGround()) {
                ++this.counter;
                if (this.counter > 6) {
                  if (Rng.nextInt(5) <= 3) {
                    this.counter = 0;
                    setState(3, 1);
                    break;
                  }
                  setState(0, 1);
                  this.counter = 0;
                  break;
                }
                break;
              } else {
                ++this.subState;
                if (this.subState > 6) {
                  setState(1, 1);
                  this.subState = 0;
                  this.resetIdle();
                  break;
                }
                break;
              }
            }
            break;
          }
          // Walking stops when paused, the AI is off or the player is in range. A ledge, a wall,
          // the limits, the idle timer or the patrol bounds turn the actor around.
          case 1: {
            if (GameScreen.paused) {
              setState(0, 1);
              break;
            }
            if (this.isNearPlayer() && !this.takeHit()) {
              if (!GameState.aiEnabled) {
                setState(0, 1);
                break;
              }
              if (this.isPlayerInRange(50, 16) && player.isOnGround()) {
                setState(0, 1);
                break;
              }
              if (this.blockedAhead(this.flags[0]) || this.tickIdle() || this.outOfBounds()) {
                this.flipDirection(!this.flags[0]);
                setState(0, 1);
                break;
              }
              break;
            } else {
              break;
            }
          }
          // State 9 leads to either the reward or state 2 and then back to idle.
          case 9: {
            if (this.animDone) {
              if (this.collectReward()) {
                this.changeKind(4, 0);
                break;
              }
              setState(2, 1);
              break;
            }
            break;
          }
          case 4: {
            if (!this.takeHit() && this.animDone) {
              // Settles onto the floor before checking the ground. An actor not on the ground goes
              // to state 7.
              this.collideVertical(1, true);
              if (this.collectReward()) {
                this.changeKind(4, 0);
                break;
              }
              if (!this.isOnGround()) {
                setState(7, 1);
                break;
              }
              setState(0, 1);
              break;
            } else {
              break;
            }
          }
          case 2: {
            if (this.animDone) {
              setState(0, 1);
              break;
            }
            break;
          }
          case 3: {
            if (!this.takeHit() && this.animDone) {
              if (this.kind != 45 && this.kind != 66) {
                if (this.kind == 54) {
                  setState(13, 1);
                  break;
                }
                break;
              }
              else {
                setState(0, 1);
                break;
              }
            }
            break;
          }
          case 13: {
            if (this.isNearPlayer() && !this.takeHit()) {
              if (!GameState.aiEnabled) {
                setState(0, 1);
                break;
              }
              if (this.animDone) {
                setState(14, 1);
              }
              if (this.blockedAhead(this.flags[0]) || this.tickIdle() || this.outOfBounds()) {
                setState(0, 1);
                break;
              }
              break;
            } else {
              break;
            }
          }
          case 14: {
            if (!this.takeHit() && this.animDone) {
              setState(0, 1);
              break;
            }
            break;
          }
          case 5: {
            if (this.animDone) {
              setState(6, 1);
              break;
            }
            break;
          }
          // Reactions 1 and 2 (states 5 and 6) and 7 (state 12) end in state 7, which waits on the
          // ground for 8 updates before state 8.
          case 12:
          case 6: {
            if (!this.takeHit() && this.animDone) {
              setState(7, 1);
              break;
            }
            break;
          }
          case 7: {
            if (!this.takeHit() && this.isOnGround() && this.counter++ > 6) {
              setState(8, 1);
              this.counter = 0;
              break;
            }
            break;
          }
          // Blocked in state 8, the actor stops rather than turning.
          case 8: {
            if (this.blockedAhead(this.flags[0]) || this.tickIdle() || this.outOfBounds()) {
              this.velX = 0;
            }
            if (this.animDone) {
              setState(9, 1);
              break;
            }
            break;
          }
          case 10: {
            if (this.animDone) {
              setState(11, 1);
              break;
            }
            break;
          }
          // State 11 follows the grab of reaction 6. On landing, it shakes the screen, places a
          // kind 63 effect and takes a second damage roll less its defense, at least 1.
          case 11: {
            if (this.animDone && this.isOnGround()) {
              setState(8, 1);
              this.linked = false;
              Physics.shakeScreen(4, 12);
              final int effectState = GameData.effectStates[3];
              for (int i = 0; i < GameData.effectSlots.length; ++i) {
                if (GameState.actors[GameData.effectSlots[i]].flags[3]) {
                  continue;
                }
                this.copyTo(GameData.effectSlots[i], 63, effectState);
                // The effect starts 2 pixels below this actor, then moves by half the box top. A
                // top of -40 leaves it 18 pixels above this actor's origin.
                final int halfTop = this.fillHitBox(false)[1] / 2;
                GameState.actors[GameData.effectSlots[i]].posY += halfTop << 8;
                break;
              }
              int damage = GameData.getDamageRoll(0) - GameData.getEnemyDefense(this.variant, false);
              if (damage <= 0) {
                damage = 1;
              }
              this.hitPoints -= damage;
              GameScreen.menuState.addDamageNumber(this.posX >> 8, (this.posY >> 8) + this.hitBox[1], damage);
            }
            break;
          }
        }
        break;
      }
      case 63: {
        endWhenAnimDone();
        break;
      }
      case 42: {
        switch (this.state) {
          case 0: {
            this.carryPlayer();
            break;
          }
        }
        break;
      }
      // Variant 1 stays still until both box edges are in view. Then it shows the first-time event
      // (flags[8]) once and starts moving in state 1 as variant 0.
      case 30: {
        this.ignoreWalls = true;
        this.carryPlayer();
        if (this.variant == 1) {
          this.velX = 0;
          if (!isOffScreen((this.posX >> 8) + this.hitBox[0], this.posY >> 8) && !isOffScreen((this.posX >> 8) + this.hitBox[2], this.posY >> 8)
              && GameScreen.flags[8] == -1) {
            GameScreen.flags[8] = 0;
            GameScreen.startEvent(4, 13);
            setState(1, 1);
            this.variant = 0;
          }
        }
        switch (this.state) {
          case 1: {
            if (this.isOutOfXRange() && this.animDone) {
              this.flipDirection(!this.flags[0]);
              break;
            }
            break;
          }
          case 2: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(3, 1);
              break;
            }
            break;
          }
          case 3: {
            if (this.isOutOfYRange() && this.animDone) {
              setState(2, 1);
              break;
            }
            break;
          }
        }
        break;
      }
      case 65: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
        }
        switch (this.state) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6: {
            this.ignoreWalls = true;
            // States 0 to 6 disappear when off-screen or blocked ahead.
            if (isOffScreen(this.posX >> 8, this.posY >> 8) || isBlocked(this.posX >> 8, this.flags[0], this.posY >> 8)) {
              this.flags[3] = false;
              this.ignoreWalls = false;
              break;
            }
            break;
          }
          // Being hit in states 7 to 9 moves it 3 states on (falling), landing moves it 3 more,
          // and in states 13 to 15 the player collects it.
          case 7:
          case 8:
          case 9: {
            if (this.takeHit()) {
              setState(this.state + 3, 1);
              this.ignoreWalls = false;
              break;
            }
            break;
          }
          case 10:
          case 11:
          case 12: {
            if (this.isOnGround()) {
              setState(this.state + 3, 1);
              break;
            }
            break;
          }
          case 13:
          case 14:
          case 15: {
            if (this.isOverlappingPlayer()) {
              this.flags[3] = false;
              break;
            }
            break;
          }
        }
        break;
      }
      case 46: {
        finishEffect();
        break;
      }
      case 47: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          player.knockback(this, player.posX < this.posX);
          // targetLock also makes isTargetable reject every target while it stays set.
          GameState.targetLock = true;
        }
        // While bossArenaPending is set, behavior waits until the player and this actor's right edge are
        // both in view, then resets the camera.
        if (GameScreen.bossArenaPending) {
          if (!isOffScreen(player.posX >> 8, player.posY >> 8) && !isOffScreen((this.posX >> 8) + this.hitBox[2], this.posY >> 8)) {
            Physics.setCamera(-1, -1);
            GameScreen.bossArenaPending = false;
          }
          break;
        }
        // collectReward runs before the state test, on each update while hitPoints <= 0.
        if (this.collectReward() && this.state != 7) {
          setState(7, 1);
        }
        switch (this.state) {
          case 0: {
            if (!GameScreen.paused) {
              this.alwaysActive = 1;
              if (this.isNearPlayer() && !this.takeHit() && GameState.aiEnabled && this.isAnimDone()) {
                // Phases 0 to 2 each start state 1 and add one. Phase 3 starts state 4 and returns
                // to 0, so every fourth attack is state 4.
                switch (this.phase) {
                  case 3: {
                    if (!this.isFacingPlayer(player)) {
                      this.flipDirection(!this.flags[0]);
                    }
                    setState(4, 1);
                    this.phase = 0;
                    break;
                  }
                  case 0:
                  case 1:
                  case 2: {
                    if (!this.isFacingPlayer(player)) {
                      this.flipDirection(!this.flags[0]);
                    }
                    setState(1, 1);
                    ++this.phase;
                    break;
                  }
                }
                break;
              }
            }
            break;
          }
          case 1: {
            if (GameScreen.paused) {
              setState(0, 1);
              break;
            }
            if (this.isNearPlayer() && !this.takeHit()) {
              // counter++ > 10 makes the actor wait 12 updates after the animation. It then faces
              // the player and runs states 8 to 11 back to 0.
              if (this.isAnimDone() && this.counter++ > 10) {
                if (!this.isFacingPlayer(player)) {
                  this.flipDirection(!this.flags[0]);
                }
                this.counter = 0;
                setState(8, 1);
                break;
              }
              break;
            } else {
              break;
            }
          }
          case 11: {
            this.takeHit();
            if (this.isAnimDone()) {
              setState(0, 1);
              break;
            }
            break;
          }
          case 10: {
            this.takeHit();
            if (this.isOnGround()) {
              setState(11, 1);
              break;
            }
            break;
          }
          case 9: {
            this.takeHit();
            if (this.isAnimDone()) {
              setState(this.state + 1, 1);
              break;
            }
            break;
          }
          case 8: {
            this.takeHit();
            if (this.isAnimDone()) {
              setState(this.state + 1, 1);
              break;
            }
            break;
          }
          case 4: {
            this.takeHit();
            if (this.isAnimDone()) {
              setState(5, 1);
              // Spawns a kind 47 state 6 copy in the next slot, 40 pixels ahead in the facing
              // direction. No copy appears while that slot is active.
              this.copyTo(this.slot + 1, 47, 6);
              if (this.flags[0]) {
                shiftActor(40, this.slot + 1);
                break;
              }
              shiftActor(-40, this.slot + 1);
              break;
            }
            break;
          }
          case 5: {
            if (!this.takeHit() && this.isAnimDone()) {
              setState(0, 1);
              break;
            }
            break;
          }
          // The spawned copy disappears on reaching the movement limits.
          case 6: {
            this.takeHit();
            if (isBlocked(this.posX >> 8, this.flags[0], this.posY >> 8)) {
              this.flags[3] = false;
              this.clipped = false;
              break;
            }
            break;
          }
          // After the death animation, effects are cleared, script 9051 runs once (flags[4]) and
          // the actor deactivates.
          case 7: {
            if (this.isAnimDone()) {
              setState(0, 1);
              Physics.clearEffects();
              if (GameScreen.flags[4] == -1) {
                ScriptRunner.loadScript(9051);
                GameScreen.flags[4] = 0;
              }
              this.flags[3] = false;
              this.flags[2] = false;
              break;
            }
            break;
          }
        }
        break;
      }
      case 49: {
        updateBoss();
        break;
      }
      case 50: {
        final Actor player = GameState.actors[0];
        if (player.isHitBy(this) && isTargetable(player)) {
          // Knockback direction is always false for this kind.
          player.knockback(this, false);
        }
        if (GameScreen.bossArenaPending) {
          if (!isOffScreen(player.posX >> 8, player.posY >> 8) && !isOffScreen((this.posX >> 8) + this.hitBox[2], this.posY >> 8)) {
            Physics.setCamera(-1, -1);
            GameScreen.bossArenaPending = false;
          }
          break;
        }
        // This kind waits for hitPoints below zero, not at zero.
        if (this.hitPoints < 0 && this.state != 11) {
          setState(11, 1);
        }
        switch (this.state) {
          case 0: {
            this.clipped = true;
            if (GameScreen.paused) {
              setState(0, 1);
              break;
            }
            if (this.isNearPlayer() && !this.takeHit()) {
              if (!GameState.aiEnabled) {
                setState(0, 1);
                break;
              }
              // Phase 0 waits while the right edge is off-screen. Then, every 32 updates, it
              // spawns a kind 50 state 9 copy 16 pixels right and 72 pixels up (4096, 18432) into
              // slots +1 to +5. After five copies it moves to phase 1.
              switch (this.phase) {
                case 0: {
                  if (!isOffScreen((this.posX >> 8) + this.hitBox[2], this.posY >> 8)) {
                    if (this.counter++ > 30) {
                      ++this.subState;
                      this.counter = 0;
                      this.spawnAt(this.slot + this.subState, 50, 9, this.posX + 4096, this.posY - 18432);
                      if (this.subState >= 5) {
                        this.subState = 0;
                        ++this.phase;
                      }
                      break;
                    }
                    break;
                  }
                  else {
                    break;
                  }
                }
                // After 52 updates, state 2 leads through 12 and 5 to 3 and 1, and reaching the
                // right limit in state 1 resets phase 0.
                case 1: {
                  if (this.counter++ > 50) {
                    setState(2, 1);
                    this.counter = 0;
                    ++this.phase;
                    break;
                  }
                  break;
                }
              }
              break;
            }
            break;
          }
          case 6: {
            if (this.animDone && this.counter++ > 20) {
              setState(8, 1);
              this.counter = 0;
              break;
            }
            break;
          }
          case 8: {
            if (this.animDone) {
              setState(9, 1);
              this.flags[3] = false;
              break;
            }
            break;
          }
          // A spawned copy in state 9 that leaves the screen is moved to the player's x and falls
          // in state 10 until it reaches the object in slot objectBase, then plays states 7, 6 and
          // 8 and deactivates.
          case 9: {
            if (isOffScreen(this.posX >> 8, this.posY >> 8)) {
              setState(10, 1);
              this.posX = player.posX;
              break;
            }
            break;
          }
          case 10: {
            final Actor actor8 = GameState.actors[ScriptRunner.objectBase];
            if (actor8.flags[3] && this.posY >= actor8.posY) {
              this.posY = actor8.posY;
              setState(7, 1);
              break;
            }
            break;
          }
          // Waits both for the animation and for 81 updates.
          case 12: {
            this.counter++;
            if (this.animDone && this.counter > 80) {
              setState(5, 1);
              this.counter = 0;
              break;
            }
            break;
          }
          case 3: {
            if (this.animDone) {
              setState(1, 1);
              break;
            }
            break;
          }
          // Moves left until a point 24 pixels beyond the left box edge is blocked.
          case 5: {
            if (isBlocked((this.posX >> 8) + this.hitBox[0] - 24, false, this.posY >> 8)) {
              setState(3, 1);
              break;
            }
            break;
          }
          // On death the actor becomes a pickup and activates slots +7 and +8.
          case 11: {
            if (this.animDone && this.collectReward()) {
              this.changeKind(4, 0);
              Physics.clearEffects();
              GameState.actors[this.slot + 7].flags[3] = true;
              GameState.actors[this.slot + 8].flags[3] = true;
              break;
            }
            break;
          }
          case 7: {
            if (this.animDone) {
              setState(6, 1);
              break;
            }
            break;
          }
          case 2: {
            if (this.animDone) {
              setState(12, 1);
              break;
            }
            break;
          }
          case 1: {
            this.takeHit();
            if (isBlocked((this.posX >> 8) + this.hitBox[2] - 8, true, this.posY >> 8)) {
              setState(0, 1);
              this.phase = 0;
              break;
            }
            break;
          }
        }
        break;
      }
      // Spawn marker: puts the player here with its facing, starts state 19 on levels 404, 405 and
      // 407 and state 0 on the others, activates the player and deactivates itself.
      case 44: {
        final Actor actor9 = GameState.actors[0];
        switch (this.state) {
          case 0: {
            actor9.posX = this.posX;
            actor9.posY = this.posY;
            actor9.lastX = this.posX;
            actor9.lastY = this.posY;
            actor9.flipDirection(this.flags[0]);
            if (GameState.levelId != 404 && GameState.levelId != 405 && GameState.levelId != 407) {
              actor9.setState(0, 1);
            } else {
              actor9.setState(19, 1);
            }
            actor9.flags[3] = true;
            this.flags[3] = false;
            Physics.setCameraTarget(true, GameState.actors[GameState.selectedActor]);
            break;
          }
        }
        break;
      }
    }
    return true;
  }

  /**
   * dir -1 tests the left box edge and any other value the right. A probe looks one pixel further
   * out. On tile code 3, posX snaps flush against the tile and probe turns true, so the side's
   * code is recorded even when the caller did not probe.
   */
  public final boolean collideHorizontal(final int dir, boolean probe) {
    if (this.ignoreWalls) {
      return false;
    }
    final int posX = this.posX >> 8;
    int edge;
    if (dir == -1) {
      edge = posX + this.hitBox[0];
      if (probe) {
        --edge;
      }
    } else {
      edge = posX + this.hitBox[2];
      if (probe) {
        ++edge;
      }
    }
    // Integer division rounds toward zero, so negative edges are set to column -1 explicitly
    // instead of landing in column 0.
    int tileX;
    if (edge < 0) {
      tileX = -1;
    } else {
      tileX = edge / DataFile.tileW;
    }
    // The +1 keeps a box whose top sits exactly on a row boundary from testing the row above.
    final int topRow = ((this.posY >> 8) + this.hitBox[1] + 1) / DataFile.tileH;
    final int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / DataFile.tileH;
    byte tile = 0;
    // Rows are scanned bottom-up and the first solid tile ends the scan. On a miss,
    // tile ends holding the top row's code.
    for (int i = bottomRow; i >= topRow; --i) {
      tile = DataFile.tileAt(tileX, i);
      if (tile == 3) {
        if (dir == -1 || (dir == 0 && this.flags[0])) {
          // Places the left edge on the first pixel right of the tile. With a tile width of 16,
          // tileX 4 and hitBox[0] -8, posX becomes 88 << 8. The right case leaves the right edge
          // one pixel left of the tile. The shift applies to the whole difference.
          this.posX = (tileX + 1) * DataFile.tileW - this.hitBox[0] << 8;
        }
        else {
          this.posX = tileX * DataFile.tileW - 1 - this.hitBox[2] << 8;
        }
        probe = true;
        break;
      }
    }
    if (probe) {
      if (dir == -1) {
        this.hitLeft = tile;
      }
      else if (dir == 1) {
        this.hitRight = tile;
      }
    }
    if (tile == 3) {
      return true;
    }
    return false;
  }

  /**
   * Kind 68 and wall-ignoring actors never collide vertically. The columns under the box are
   * scanned left to right, and the first blocking tile snaps posY flush to it.
   */
  public final boolean collideVertical(final int dir, boolean probe) {
    if (this.ignoreWalls) {
      return false;
    }
    if (this.kind == 68) {
      return false;
    }
    final int leftCol = ((this.posX >> 8) + this.hitBox[0]) / DataFile.tileW;
    final int rightCol = ((this.posX >> 8) + this.hitBox[2]) / DataFile.tileW;
    int edge = this.posY >> 8;
    if (dir < 0) {
      edge += this.hitBox[1];
      if (probe) {
        --edge;
      }
    }
    else if (dir > 0) {
      edge += this.hitBox[3];
      if (probe) {
        ++edge;
      }
    }
    int tileY = edge / DataFile.tileH;

    // Edges -1 to -15 would divide to row 0, so they are mapped to row -1.
    if (edge < 0 && edge > -16) {
      tileY = -1;
    }
    byte tile = 0;
    for (int i = leftCol; i <= rightCol; ++i) {
      tile = DataFile.tileAt(i, tileY);
      // Moving up, only code 3 blocks. Moving down, codes of 3 and above block, but the player
      // (kind 0) falls through 4 and 5.
      if ((dir >= 0 || tile == 3) && (dir <= 0 || tile >= 3) && (this.kind != 0
          || (tile != 4 && tile != 5))) {
        if (dir == -1) {
          this.posY = (tileY + 1) * DataFile.tileH - this.hitBox[1] << 8;
        } else if (dir == 1) {
          this.posY = tileY * DataFile.tileH - 1 - this.hitBox[3] << 8;
        }
        probe = true;
        break;
      }
    }
    // On a miss, the recorded code is the last column's tile.
    if (probe) {
      if (dir < 0) {
        this.hitUp = tile;
      } else if (dir > 0) {
        this.hitDown = tile;
      }
    }
    // Upward moves report only code 3. Downward moves report 3 or 4, so a code above 4 can snap
    // the position and still return false.
    if (dir == -1) {
      if (tile == 3) {
        return true;
      }
      return false;
    }
    if (tile >= 3 && tile <= 4) {
      return true;
    }
    return false;
  }

  public boolean applyVelocity(boolean force) {
    // While input is locked, no actor moves and no contacts are refreshed.
    if (GameScreen.inputLocked) {
      return false;
    }
    // At rest and without force, the contact codes from the last move are kept.
    if (!force && this.velX == 0 && this.velY == 0) {
      return false;
    }
    // The number of sub-steps is the larger speed in whole tiles plus one, so each step moves less
    // than a tile. velX 10240 (40 px) with 16-pixel tiles gives 640 >> 8 = 2, so 3 steps of 3413.
    final int steps = Math.max(Math.abs(this.velX / DataFile.tileW) >> 8, Math.abs(this.velY / DataFile.tileH) >> 8) + 1;
    int dx = this.velX / steps;
    int dy = this.velY / steps;
    // -1 marks sides not tested during the move, and the probes at the end fill them in.
    this.hitLeft = -1;
    this.hitRight = -1;
    this.hitUp = -1;
    this.hitDown = -1;
    // A clipped actor stops at a ledge only while moving level (dy 0), and always stops at a wall
    // or a movement limit.
    if (this.clipped && !this.ignoreWalls && ((!this.isGroundAhead(dx > 0) && dy == 0) || this.isWallBeside(dx > 0) || isBlocked(this.posX >> 8, dx > 0, this.posY >> 8))) {
      dx = 0;
    }
    // Here the bounds apply only when both are positive, while outOfBounds treats only 0 and 0 as
    // unbounded.
    if (this.minX > 0 && this.maxX > 0) {
      if (this.posX < this.minX && dx < 0) {
        dx = 0;
      }
      if (this.posX > this.maxX && dx > 0) {
        dx = 0;
      }
    }
    for (int i = 0; i < steps; i++) {
      this.posX += dx;
      if (this.velX != 0) {
        boolean hit;
        if (this.velX > 0) {
          hit = collideHorizontal(1, false);
        } else {
          hit = collideHorizontal(-1, false);
        }
        // A hit stops the remaining sub-steps on that axis only.
        if (hit) {
          dx = 0;
        }
      }
      this.posY += dy;
      if (this.velY != 0) {
        boolean hit;
        if (this.velY > 0) {
          hit = collideVertical(1, false);
        } else {
          hit = collideVertical(-1, false);
        }
        if (hit) {
          dy = 0;
        }
      }
    }
    // A platform carries the player standing on it.
    if (this.kind == 30 && this.linked) {
      final Actor actor = GameState.actors[0];
      actor.posX += dx;
      actor.posY += dy;
    }
    // A vertical stop clears velY, and stepY too when landing, so the fall speed stops growing
    // until the next setState reloads it.
    if (dy == 0) {
      if (this.velY > 0) {
        this.stepY = 0;
      }
      this.velY = 0;
    }
    // Sides not touched by the move are probed, so isOnGround and isHitCeiling stay current while
    // moving along one axis.
    if (this.hitLeft == -1 && this.velX <= 0) {
      this.collideHorizontal(-1, true);
    }
    if (this.hitRight == -1 && this.velX >= 0) {
      this.collideHorizontal(1, true);
    }
    if (this.hitUp == -1 && this.velY <= 0) {
      this.collideVertical(-1, true);
    }
    if (this.hitDown == -1 && this.velY >= 0) {
      this.collideVertical(1, true);
    }
    return true;
  }

  /**
   * Negates the horizontal speed, acceleration and dirSpeed, so motion reverses along with the
   * facing. The same facing is a no-op.
   */
  public final void flipDirection(final boolean right) {
    if (this.flags[0] == right) {
      return;
    }
    this.flags[0] = right;
    this.velX = -this.velX;
    this.stepX = -this.stepX;
    this.dirSpeed = -this.dirSpeed;
    fillHitBox(false);
  }

  /**
   * The second argument is never read. State -1 hides the actor and clears its box.
   */
  final void setState(final int state, final int unused) {
    this.animDone = false;
    this.state = state;
    if (this.state == -1) {
      this.frame = -1;
      this.frameIndex = -1;
      fillHitBox(true);
      return;
    }
    this.frameIndex = 0;
    this.animTick = 0;
    // frameAt maps the state and sequence position to a frame id.
    this.frame = this.sprite.frameAt(this.state, this.frameIndex);
    this.holdLastFrame = false;
    fillHitBox(true);
    // stateSpeeds holds four shorts per state: velX, velY, stepX, stepY. State 3 reads entries 12
    // to 15. Values are negated by flags[0] or flags[1].
    this.velX = this.sprite.stateSpeeds[this.state << 2];
    if (this.flags[0]) {
      this.velX = -this.velX;
    }
    this.velY = this.sprite.stateSpeeds[(this.state << 2) + 1];
    if (this.flags[1]) {
      this.velY = -this.velY;
    }
    this.stepX = this.sprite.stateSpeeds[(this.state << 2) + 2];
    if (this.flags[0]) {
      this.stepX = -this.stepX;
    }
    this.stepY = this.sprite.stateSpeeds[(this.state << 2) + 3];
    if (this.flags[1]) {
      this.stepY = -this.stepY;
    }
  }

  /**
   * With refresh false, returns the cached box unchanged. frameBoxes holds eight shorts per frame:
   * the hit box, then the attack box.
   */
  private int[] fillHitBox(final boolean refresh) {
    if (!refresh) {
      return this.hitBox;
    }
    for (int i = 0; i < 4; ++i) {
      this.hitBox[i] = 0;
    }
    final short[] array = this.sprite.frameBoxes;
    if (this.frame != -1 && array != null) {
      this.hitBox[1] = array[(this.frame << 3) + 1];
      this.hitBox[3] = array[(this.frame << 3) + 3];
      if (this.flags[0]) {
        // Mirroring swaps and negates the left and right edges, so -10..14 becomes -14..10. The
        // byte cast keeps only the low 8 bits, so mirrored extents have to lie within -128 to 127.
        this.hitBox[0] = (byte)-array[(this.frame << 3) + 2];
        this.hitBox[2] = (byte)-array[this.frame << 3];
      } else {
        this.hitBox[0] = array[this.frame << 3];
        this.hitBox[2] = array[(this.frame << 3) + 2];
      }
    }
    return this.hitBox;
  }

  /**
   * Always recomputed from entries 4 to 7 of the frame, mirrored like the hit box. A hidden frame
   * or a sprite without boxes gives all zeros, which overlaps treats as no attack.
   */
  final int[] fillAttackBox() {
    final short[] array = this.sprite.frameBoxes;
    for (int i = 0; i < 4; ++i) {
      this.attackBox[i] = 0;
    }
    if (this.frame != -1 && array != null) {
      if (this.flags[0]) {
        this.attackBox[0] = -array[(this.frame << 3) + 4 + 2];
        this.attackBox[2] = -array[(this.frame << 3) + 4];
      } else {
        this.attackBox[0] = array[(this.frame << 3) + 4];
        this.attackBox[2] = array[(this.frame << 3) + 4 + 2];
      }
      this.attackBox[1] = array[(this.frame << 3) + 4 + 1];
      this.attackBox[3] = array[(this.frame << 3) + 4 + 3];
    }
    return this.attackBox;
  }

  /**
   * Within 360 pixels horizontally of the player, whatever the vertical distance.
   */
  private boolean isNearPlayer() {
    return Math.abs(this.posX - GameState.actors[0].posX) >> 8 < 360;
  }

  /**
   * range is in 8.8 units, so 25600 means 100 pixels.
   */
  private boolean isWithinX(final int range) {
    return Math.abs(this.posX - GameState.actors[0].posX) <= range;
  }

  private boolean isWithinY(final int range) {
    return Math.abs(this.posY - GameState.actors[0].posY) <= range;
  }

  /**
   * True when the tile one pixel below and one pixel beyond the front bottom corner has code 3 or
   * above.
   */
  private boolean isGroundAhead(final boolean right) {
    final int tileY = ((this.posY >> 8) + this.hitBox[3] + 1) / DataFile.tileH;
    int tileX;
    if (!right) {
      tileX = ((this.posX >> 8) + this.hitBox[0] - 1) / DataFile.tileW;
    } else {
      tileX = ((this.posX >> 8) + this.hitBox[2] + 1) / DataFile.tileW;
    }
    return DataFile.tileAt(tileX, tileY) >= 3;
  }

  /**
   * Ranges are in pixels.
   */
  private boolean isPlayerInRange(final int rangeX, final int rangeY) {
    final Actor actor = GameState.actors[0];
    return this.isWithinX(rangeX << 8) && this.isWithinY(rangeY << 8) && isFacingPlayer(actor) && isTargetable(actor);
  }

  /**
   * With the player to the right, facing means flags[0] is set. Otherwise it means flags[0] is
   * clear.
   */
  private boolean isFacingPlayer(final Actor actor) {
    return this.posX - actor.posX < 0 ? this.flags[0] : !this.flags[0];
  }

  /**
   * targetLock overrides everything.
   */
  private static boolean isTargetable(final Actor actor) {
    if (GameState.targetLock) {
      return false;
    }
    if (actor.kind == 0) {
      // For kind 0, this accepts every state except 9, 10, 11, 17, 24 and 29 to 32. The ranges 12
      // to 16 and 25 to 28 are let back in by the second group.
      if (actor.state != 31 && actor.state != 30 && actor.state != 32 && (actor.state > 29 || actor.state < 24) && (actor.state > 17 || actor.state < 9)
          || actor.state >= 12 && actor.state <= 16 || actor.state >= 25 && actor.state <= 28 || actor.state >= 33 && actor.state <= 35) {
        return true;
      }
    } else if (actor.kind == 1 && ((actor.state >= 0 && actor.state <= 4) || actor.state == 9)) {
      return true;
    }
    return false;
  }

  /**
   * Handles a hit by an actor from Physics.findTouching. Returns false when nothing touches,
   * offsets[0] is positive, slot 3 is active, or the 3-update cooldown runs; in the cooldown case
   * GameScreen.hitLanded is already set. When hit by kinds 1..3, all kinds except 47 and 50
   * turn toward the attacker. The attacker's kind and state give a reaction code, and only kinds
   * 48 and 45 change state here.
   */
  private boolean takeHit() {
    final Actor touching;
    if ((touching = Physics.findTouching(this)) == null) {
      return false;
    }
    if (this.offsets[0] > 0) {
      return false;
    }
    if (GameState.actors[3].flags[3]) {
      return false;
    }
    // Set before the cooldown test, so a touch during cooldown still reports a landed hit.
    GameScreen.hitLanded = true;
    if (this.cooldown != 0) {
      return false;
    }
    GameScreen.countHit(1);
    // Kinds 47 and 50 keep their facing when hit.
    if ((touching.kind == 1 || touching.kind == 2 || touching.kind == 3) && (this.kind != 50 && this.kind != 47)) {
      if (this.posX < touching.posX) {
        this.flipDirection(true);
      } else {
        this.flipDirection(false);
      }
    }
    this.cooldown = 3;
    int reaction = 0;
    // Damage is applied for attacker kinds 1 to 3 only. Other touching kinds give reaction 0 and
    // no damage.
    switch (touching.kind) {
      case 1: {
        this.takeDamage(touching, this.kind);
        switch (touching.state) {
          case 10: {
            reaction = 4;
            break;
          }
        }
        break;
      }
      case 2: {
        this.takeDamage(touching, this.kind);
        switch (touching.state) {
          case 7: {
            reaction = 1;
            break;
          }
          case 8: {
            reaction = 1;
            break;
          }
          case 9: {
            reaction = 2;
            break;
          }
          case 10: {
            reaction = 2;
            break;
          }
          case 12: {
            reaction = 5;
            break;
          }
          case 13: {
            reaction = 6;
            break;
          }
          case 3: {
            reaction = 1;
            break;
          }
          case 0:
          case 1:
          case 2: {
            reaction = 4;
            break;
          }
          case 4:
          case 5:
          case 6: {
            reaction = 4;
            break;
          }
        }
        break;
      }
      case 3: {
        this.takeDamage(touching, this.kind);
        switch (touching.state) {
          case 1: {
            reaction = 7;
            break;
          }
        }
        break;
      }
    }
    // Only kinds 48 and 45 react here. Kind 45 maps reactions 1 to 7 to its states, and reaction 6
    // attaches it to the attacker and faces it the same way.
    switch (this.kind) {
      case 48: {
        this.setState(8, 1);
        break;
      }
      case 45: {
        switch (this.kind) {
          case 45:
          case 54:
          case 66: {
            switch (reaction) {
              case 1: {
                this.setState(5, 1);
                Physics.shakeScreen(2, 2);
                break;
              }
              case 2: {
                Physics.shakeScreen(2, 2);
                this.setState(6, 1);
                break;
              }
              case 3: {
                this.setState(7, 1);
                break;
              }
              case 4: {
                this.setState(4, 1);
                break;
              }
              case 5: {
                Physics.shakeScreen(4, 12);
                this.setState(7, 1);
                break;
              }
              case 6: {
                this.linked = true;
                this.setState(10, 1);
                this.flipDirection(touching.flags[0]);
                this.posX = touching.posX;
                break;
              }
              case 7: {
                Physics.shakeScreen(2, 2);
                this.setState(12, 1);
                break;
              }
            }
            break;
          }
          case 50: {
            switch (reaction) {
              case 1: {
                this.setState(23, 1);
                Physics.shakeScreen(2, 2);
                break;
              }
              case 2: {
                Physics.shakeScreen(2, 2);
                this.setState(24, 1);
                break;
              }
              case 3: {
                this.setState(25, 1);
                break;
              }
              case 4: {
                this.setState(22, 1);
                break;
              }
              case 5: {
                Physics.shakeScreen(4, 12);
                this.setState(26, 1);
                break;
              }
              case 6: {
                this.linked = true;
                this.setState(10, 1);
                this.flipDirection(touching.flags[0]);
                this.posX = touching.posX;
                break;
              }
            }
            break;
          }
        }
        break;
      }
    }
    return true;
  }

  /**
   * targetKind is the caller's own kind. For kinds 0..2 the player takes damage from actor: 5% of
   * current HP for kind 40, 20% for kind 48, otherwise actor.attackPower less the player's defense, at least
   * 1. For example, 200 HP against kind 40 loses 10. Other kinds subtract the damage roll from
   * their own hitPoints, less the variant bonus for ordinary kinds, at least 1.
   */
  private void takeDamage(final Actor actor, final int ownKind) {
    switch (ownKind) {
      case 0:
      case 1:
      case 2: {
        // Reads the player's hit points from GameData before computing the percentage. With 200
        // HP, a kind 48 hit takes 40.
        this.hitPoints = GameData.getHp(0);
        int damage;
        switch (actor.kind) {
          case 40: {
            damage = this.hitPoints * 5 / 100;
            GameData.damageHp(0, (damage > 0) ? damage : 1);
            break;
          }
          case 48: {
            damage = this.hitPoints * 20 / 100;
            GameData.damageHp(0, (damage > 0) ? damage : 1);
            break;
          }
          default: {
            damage = actor.attackPower - GameData.getDefense(0);
            GameData.damageHp(0, (damage > 0) ? damage : 1);
            break;
          }
        }
        // Re-read after damageHp, so this copy mirrors GameData.
        this.hitPoints = GameData.getHp(0);
        GameScreen.menuState.addDamageNumber(this.posX >> 8, (this.posY >> 8) + this.hitBox[1], (damage > 0) ? damage : 1);
        return;
      }
      default: {
        int damage;
        switch (this.kind) {
          case 47: {
            damage = GameData.getDamageRoll(0);
            break;
          }
          // Case 49 has no break. A hit taken at or below zero hit points also starts state 4,
          // then uses the plain damage roll of case 50.
          case 49: {
            if (this.hitPoints <= 0) {
              this.setState(4, 1);
            }
          }
          case 50: {
            damage = GameData.getDamageRoll(0);
            break;
          }
          default: {
            damage = GameData.getDamageRoll(0) - GameData.getEnemyDefense(this.variant, false);
            break;
          }
        }
        if (damage <= 0) {
          damage = 1;
        }
        this.hitPoints -= damage;
        GameScreen.menuState.addDamageNumber(this.posX >> 8, (this.posY >> 8) + this.hitBox[1], damage);
        return;
      }
    }
  }

  /**
   * Inactive actors never overlap. The test checks vertical overlap first, then compares the
   * player's x with the edge where the two boxes just meet.
   */
  private boolean isOverlappingPlayer() {
    if (!this.flags[3]) {
      return false;
    }
    final Actor actor = GameState.actors[0];
    if (this.posY + (this.hitBox[1] << 8) > actor.posY + (actor.hitBox[3] << 8)) {
      return false;
    }
    if (this.posY + (this.hitBox[3] << 8) < actor.posY + (actor.hitBox[1] << 8)) {
      return false;
    }
    // With posX 100 px, hitBox[0] -10 and a player right edge of 8, the edge is 82 px, so a player
    // at 85 px overlaps.
    if (this.posX > actor.posX) {
      final int edge = this.posX + (this.hitBox[0] - actor.fillHitBox(false)[2] << 8);
      if (actor.posX >= edge) {
        return true;
      }
    } else {
      final int edge = this.posX + (this.hitBox[2] - actor.fillHitBox(false)[0] << 8);
      if (actor.posX <= edge) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the attacker's attackBox as scratch and leaves it holding the last box tested.
   */
  final boolean isHitBy(final Actor actor) {
    // Kind 70 attacks with several boxes per frame.
    if (actor.kind == 70 && ((actor.state >= 2 && actor.state <= 5) || actor.state == 12)) {
      // Kind 70 in states 2 to 5 and 12 has several boxes per frame. Any one overlapping counts,
      // and the regular box is still tried afterwards.
      for (int i = 0; i < SpriteTables.getAttackBoxes(actor.kind, actor.state)[actor.frameIndex].length; ++i) {
        final short[] box = SpriteTables.getAttackBoxes(actor.kind, actor.state)[actor.frameIndex][i];
        for (int j = 0; j < 4; ++j) {
          actor.attackBox[j] = 0;
        }
        if (actor.frame != -1 && box != null) {
          if (actor.flags[0]) {
            actor.attackBox[0] = -box[2];
            actor.attackBox[2] = -box[0];
          } else {
            actor.attackBox[0] = box[0];
            actor.attackBox[2] = box[2];
          }
          actor.attackBox[1] = box[1];
          actor.attackBox[3] = box[3];
        }
        if (this.overlaps(actor.posX, actor.posY, actor.attackBox, 0)) {
          return true;
        }
      }
    }
    return this.overlaps(actor.posX, actor.posY, actor.fillAttackBox(), 0);
  }

  /**
   * Equal left and right edges mean no attack box. The intervals are inclusive, so boxes that
   * share an edge overlap.
   */
  private boolean overlaps(final int x, final int y, final int[] box, final int unused) {
    if (box[0] == box[2]) {
      return false;
    }
    int[] ownBox = this.fillHitBox(false);
    // Kind 70 in states up to 5 uses a fixed box instead of its frame box.
    if (this.kind == 70 && this.state <= 5) {
      ownBox = new int[] { -54, -104, -12, -70 };
    }
    // Attacker offset in pixels relative to this actor, subtracted before the shift.
    final int dx = x - this.posX >> 8;
    final int dy = y - this.posY >> 8;
    if (dx + box[0] <= ownBox[2] && dy + box[1] <= ownBox[3]) {
      if (dx + box[2] >= ownBox[0] && dy + box[3] >= ownBox[1]) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Ignored during the cooldown or while slot 3 is active. After a hit, the player is immune for
   * 15 updates.
   */
  private void knockback(final Actor actor, final boolean right) {
    if (this.cooldown > 0) {
      return;
    }
    if (GameState.actors[3].flags[3]) {
      return;
    }
    this.flipDirection(right);
    // Forces kind 0 state 9 even from kind 1, so takeDamage then sees kind 0 and takes the player
    // branch.
    this.changeKind(0, 9);
    this.cooldown = 15;
    this.takeDamage(actor, this.kind);
  }

  /**
   * Bounds are exclusive, so standing exactly on minX or maxX counts as out of range.
   */
  private boolean isOutOfXRange() {
    if (this.minX == 0 && this.maxX == 0) {
      return false;
    }
    if (this.posX > this.minX && this.posX < this.maxX) {
      return false;
    }
    return true;
  }

  private boolean isOutOfYRange() {
    if (this.minX == 0 && this.maxX == 0) {
      return false;
    }
    if (this.posY > this.minX && this.posY < this.maxX) {
      return false;
    }
    return true;
  }

  /**
   * Links the player when it is within 12 pixels (3072) of the platform's horizontal extent and
   * the boxes meet vertically. Any failed test except the last clears both links.
   */
  private boolean carryPlayer() {
    if (this.flags[3] && GameData.getHp(0) > 0) {
      final Actor actor = GameState.actors[0];
      if (actor.kind != 0 && actor.kind != 1) {
        return false;
      }
      if (this.posY + (this.hitBox[1] << 8) > actor.posY + (actor.hitBox[3] << 8)) {
        actor.linked = false;
        this.linked = false;
        return false;
      }
      if (this.posY + (this.hitBox[3] << 8) < actor.posY + (actor.hitBox[1] / 6 << 8)) {
        actor.linked = false;
        this.linked = false;
        return false;
      }
      if (this.posX + (this.hitBox[0] << 8) > actor.posX + 3072 || this.posX + (this.hitBox[2] << 8) < actor.posX - 3072) {
        actor.linked = false;
        this.linked = false;
        return false;
      }
      // The platform's bottom is above the player's origin: the link state is left as it is.
      if (this.posY + (this.hitBox[3] << 8) < actor.posY) {
        return false;
      }
      actor.linked = true;
      this.linked = true;
      // Landing from state 15 switches to state 17 and clears the air-move count.
      if (actor.state == 15 && actor.kind == 0) {
        actor.setState(17, 1);
        actor.phase = 0;
        GameScreen.airMoves = 0;
        GameScreen.showKeyHints(-1, -1);
      }
      // Holds the player 22 pixels (5632) above kind 42 and 16 pixels (4096) above kind 30.
      if (this.kind == 42) {
        actor.posY = this.posY - 5632;
      } else if (this.kind == 30) {
        actor.posY = this.posY - 4096;
      }
      return true;
    }
    return false;
  }

  /**
   * Scans only the object slots from objectBase up.
   */
  public static boolean isPlayerOnPlatform() {
    for (int i = GameState.actorCount - 1; i >= ScriptRunner.objectBase; --i) {
      final Actor actor;
      if ((actor = GameState.actors[i]) != null && actor.flags[3] && (actor.kind == 42 || actor.kind == 30) && actor.linked) {
        return true;
      }
    }
    return false;
  }

  /**
   * States 0 to 6, 8 to 13 and 15 deactivate at the end of their animation, state 14 becomes a
   * kind 4 pickup, and other states keep playing.
   */
  private void finishEffect() {
    switch (this.state) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 15: {
        if (this.animDone) {
          this.flags[3] = false;
          return;
        }
        break;
      }
      case 14: {
        if (this.animDone) {
          this.changeKind(4, 0);
          break;
        }
        break;
      }
    }
  }

  /**
   * hitPoints at or below zero spawns three effects of each type and pays coins and experience by
   * kind. It pays again on every call while hitPoints stays there, so callers change kind or
   * state right after.
   */
  private boolean collectReward() {
    if (this.hitPoints <= 0) {
      GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      GameScreen.addEffect(0, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      GameScreen.addEffect(1, this.posX >> 8, (this.posY >> 8) + this.hitBox[1]);
      switch (this.kind) {
        case 45: {
          GameData.addCoins(10);
          GameData.rewardExp(this.variant, false);
          break;
        }
        case 50: {
          GameData.addExp(5000);
          GameData.addCoins(150);
          break;
        }
        case 49: {
          GameData.addExp(1000);
          GameData.addCoins(100);
          break;
        }
        case 48: {
          GameData.addCoins(5);
          GameData.addExp(1);
          break;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Kind 49 logic. It waits for the arena like kind 47, but then runs the level's script. Empty
   * hit points start state 4, which falls to state 5 and pays the reward.
   */
  private void updateBoss() {
    final Actor player = GameState.actors[0];
    if (player.isHitBy(this) && isTargetable(player)) {
      player.knockback(this, player.posX < this.posX);
    }
    if (GameScreen.bossArenaPending) {
      if (!isOffScreen(player.posX >> 8, player.posY >> 8) && !isOffScreen((this.posX >> 8) + this.hitBox[2], this.posY >> 8)) {
        Physics.setCamera(-1, -1);
        GameScreen.bossArenaPending = false;
        ScriptRunner.loadScript(GameState.levelId);
      }
      return;
    }
    if (this.hitPoints <= 0 && this.state != 4 && this.state != 5) {
      setState(4, 1);
    }
    this.alwaysActive = 1;
    switch (this.state) {
      case 0: {
        if (GameScreen.paused) {
          setState(0, 1);
          return;
        }
        if (this.isNearPlayer() && !this.takeHit()) {
          if (!GameState.aiEnabled) {
            setState(0, 1);
            return;
          }
          // Phases cycle 0 to 8. Phases 0 and 1 summon in state 6, phase 2 lasts 122 updates,
          // phase 3 jumps via state 11 (aimed in update), and phases 4 and 5 run off-screen in
          // state 13. Phase 7 adds one and phase 8 resets to 0.
          switch (this.phase) {
            case 0:
            case 1: {
              // After 31 updates with the player within 240 by 200 pixels, the boss starts the
              // summon and moves to the next phase.
              if (++this.counter > 30 && this.isPlayerInRange(240, 200)) {
                setState(6, 1);
                this.subState = 0;
                this.counter = 0;
                ++this.phase;
                return;
              }
              // When not facing the player, a random pick either walks away (state 1) or, once the
              // animation ends, turns and restarts the idle.
              if (!this.isFacingPlayer(player)) {
                if (Rng.nextInt(2) == 0) {
                  setState(1, 1);
                  this.flipDirection(!this.flags[0]);
                  return;
                }
                if (this.animDone) {
                  this.flipDirection(!this.flags[0]);
                  setState(0, 1);
                  return;
                }
              }
              return;
            }
            case 2: {
              if (this.counter++ > 120) {
                this.counter = 0;
                ++this.phase;
              }
              if (!this.isFacingPlayer(player)) {
                if (this.subState++ > 10) {
                  this.flipDirection(!this.flags[0]);
                  this.subState = 0;
                  setState(0, 1);
                }
                // hitUp holds the code from the last upward probe. Code 1 permits the random walk.
                if (Rng.nextInt(2) == 0 && this.hitUp == 1) {
                  setState(1, 1);
                  return;
                }
              }
              return;
            }
            case 3: {
              if (this.isPlayerInRange(240, 200)) {
                setState(11, 1);
                this.counter = 0;
                return;
              }
              if (!this.isFacingPlayer(player) && this.subState++ > 10) {
                this.flipDirection(!this.flags[0]);
                this.subState = 0;
                setState(0, 1);
                return;
              }
              return;
            }
            // Phase 4 sets phase 5 and returns, so phase 5 runs only after the boss is back in
            // state 0.
            case 4: {
              setState(13, 1);
              this.ignoreWalls = true;
              ++this.phase;
              return;
            }
            case 5: {
              setState(13, 1);
              this.ignoreWalls = true;
              this.counter = 0;
              ++this.phase;
              return;
            }
            case 7: {
              ++this.phase;
              return;
            }
            case 8: {
              this.phase = 0;
              this.ignoreWalls = false;
              break;
            }
          }
          return;
        }
        return;
      }
      case 1:
      case 2: {
        if (!GameScreen.paused && !this.takeHit() && this.animDone) {
          setState(0, 1);
          return;
        }
        return;
      }
      case 3: {
        if (GameScreen.paused) {
          return;
        }
        return;
      }
      case 4: {
        if (this.isOnGround()) {
          setState(5, 1);
          return;
        }
        return;
      }
      case 5: {
        if (this.animDone && this.collectReward()) {
          this.changeKind(4, 0);
          Physics.clearEffects();
          // On death the boss activates slots +10 and +11.
          GameState.actors[this.slot + 10].flags[3] = true;
          GameState.actors[this.slot + 11].flags[3] = true;
          return;
        }
        return;
      }
      case 6: {
        if (!this.takeHit() && this.animDone) {
          setState(7, 1);
          return;
        }
        return;
      }
      case 7: {
        if (!this.takeHit() && this.animDone) {
          if (this.subState <= 2) {
            // While fewer than three rolls have succeeded, each of three lanes may spawn three
            // copies in slots +i+1, +i+4 and +i+7, set 20 pixels (5120) apart on a diagonal.
            // Occupied slots are skipped. Since animDone stays set, this repeats each update until
            // the count passes 2.
            for (int i = 0; i < 3; ++i) {
              if (Rng.roll(5)) {
                if (!this.flags[0]) {
                  this.spawnAt(this.slot + i + 1, 49, 9, this.posX - 5120, this.posY - 5120);
                  this.spawnAt(this.slot + i + 4, 49, 8, this.posX, this.posY);
                  this.spawnAt(this.slot + i + 7, 49, 10, this.posX + 5120, this.posY + 5120);
                } else {
                  this.spawnAt(this.slot + i + 1, 49, 9, this.posX + 5120, this.posY - 5120);
                  this.spawnAt(this.slot + i + 4, 49, 8, this.posX, this.posY);
                  this.spawnAt(this.slot + i + 7, 49, 10, this.posX - 5120, this.posY + 5120);
                }
                ++this.subState;
              }
            }
            return;
          }
          this.subState = 0;
          setState(0, 1);
          return;
        }
        return;
      }
      // Spawned copies disappear when off-screen or blocked.
      case 8:
      case 9:
      case 10: {
        if (isOffScreen(this.posX >> 8, this.posY >> 8) || isBlocked(this.posX >> 8, this.flags[0], this.posY >> 8)) {
          this.flags[3] = false;
          this.ignoreWalls = false;
          return;
        }
        return;
      }
      case 11: {
        if (GameScreen.paused) {
          return;
        }
        return;
      }
      // Ends when landing, or when overlapping the player below its mid-height. It then moves to
      // the next phase.
      case 12: {
        if (this.isOverlappingPlayer() && this.posY > player.posY + (player.hitBox[1] / 2 << 8) || this.isOnGround()) {
          setState(0, 1);
          ++this.phase;
          return;
        }
        return;
      }
      // Runs until 60 pixels past the camera edge it faces. State 15 then waits 102 updates,
      // turns, and state 14 re-enters. Arriving in phase 6 sets phase 7.
      case 13: {
        if (this.flags[0]) {
          if ((this.posX >> 8) - 60 >= GameState.camX + 240) {
            setState(15, 1);
            if (this.phase == 6) {
              this.phase = 7;
            }
            return;
          }
          return;
        } else {
          if ((this.posX >> 8) + 60 <= GameState.camX) {
            setState(15, 1);
            if (this.phase == 6) {
              this.phase = 7;
            }
            return;
          }
          return;
        }
      }
      case 14: {
        if (isOffScreen(this.posX >> 8, this.posY >> 8)) {
          setState(0, 1);
          return;
        }
        return;
      }
      case 15: {
        if (this.counter++ > 100) {
          this.flipDirection(!this.flags[0]);
          setState(14, 1);
          this.counter = 0;
          return;
        }
        return;
      }
    }
  }

  /**
   * hitDown holds the tile code found below on the last move or probe, and 3 or above means
   * standing.
   */
  private boolean isOnGround() {
    return this.hitDown >= 3;
  }

  private boolean isHitCeiling() {
    return this.hitUp >= 3;
  }
}
