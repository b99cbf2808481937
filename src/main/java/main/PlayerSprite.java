/*
 * Runs one player-controlled actor frame by frame. load unpacks its state from a short array into
 * 8-bit fixed-point fields, and it must run before update because it creates renderState and picks
 * the animation set. update first calls applyVelocity to move the actor in tile-sized substeps
 * against tiles and solid actors. It then steps a state machine: kind 0 covers movement, jumping,
 * wall cling and respawn, and kind 2 covers attack chains. The private helpers share a few flags
 * (driftingForward, inputLatched, latchUsed, comboQueued) that carry input across frames, along
 * with GameScreen statics such as airMoves, hitLanded and comboFacesRight.
 */
package main;

import unnamed.DataFile;

// Player sprite
public final class PlayerSprite extends Actor {

    /**
     * When true, advanceX moves the sprite horizontally every frame in its facing direction.
     * Steering and several state changes set it, and resetMoveInput clears it.
     */
    private boolean driftingForward = false;
    /**
     * Signed pixel step last applied by advanceX: negative when flags[0] is false, positive when
     * it is true.
     */
    private int stepOffset = 0;
    /**
     * Set by latchJumpPress on the first up-type press. States 13, 15, 25 and 27 read it and then
     * clear it, turning the press into a second jump.
     */
    private boolean inputLatched = false;
    /**
     * Stays true after a latch so later presses cannot re-latch. It is cleared only by
     * resetMoveInput or by state 17 finishing.
     */
    private boolean latchUsed = false;
    /**
     * State 27 sets this while it waits to fall into state 15. In state 15, an up press copies it
     * into driftingForward.
     */
    private boolean lastDirectionFlag = false;
    /**
     * Holds a combo request seen before the current attack animation ends. chainComboOrEnd acts on
     * it and clears it.
     */
    private boolean comboQueued = false;

    // Load player state from packed short data
    public final void load(short[] data, int index, int newSlot) {
        // A new Sprite is created on every load, so a reused PlayerSprite does not keep the
        // previous render object.
        renderState = new Sprite();
        renderState.reset();
        // renderState.kind stays -1 until the first update that gets past the early returns sets
        // it to kind.
        renderState.kind = -1;

        slot = newSlot; // slot
        kind = data[index++]; // type
        // kind must be a valid index into GameState.animDefs. It is set before setState, which
        // runs after all fields are loaded.
        sprite = GameState.animDefs[kind];

        // The state is read here, but it only takes effect through setState further down, after
        // positions and bounds have been filled in.
        state = data[index++];
        // Bits 0 to 3 map to flags[0] to flags[3]. For example, a stored 9 (binary 1001) sets
        // flags[0] and flags[3] and clears the other two.
        short storedFlags = data[index++];
        flags[0] = (storedFlags&0x1) != 0; // facedirection
        flags[1] = (storedFlags&0x2) != 0;
        flags[2] = (storedFlags&0x4) != 0;
        flags[3] = (storedFlags&0x8) != 0; // isActive

        // The speed sign follows flags[0]: true gives -baseSpeed and false gives +baseSpeed.
        dirSpeed = flags[0] ? -baseSpeed : baseSpeed;
        variant = data[index++];
        phase = data[index++];
        offsets[0] = data[index++];
        offsets[1] = data[index++];

        // Positions are stored as whole pixels and shifted into 8-bit fixed point. A stored x of
        // 100 becomes 25600.
        posX = data[index++]<<8; // player x
        posY = data[index++]<<8; // player y
        minX = data[index++]<<8;
        maxX = data[index]<<8;

        setState(state,1);

        // scriptEntry -1 means no script row is attached. update checks it before indexing
        // GameState.script.
        fallRate = -104;
        scriptEntry = -1;

        // In level 100 the slot 0 actor starts inactive, so update returns false at the flags[3]
        // test until something reactivates it.
        if (GameState.levelId == 100 && this.slot == 0) {
            this.flags[3] = false;
        }
    }

    // Update player sprite for current physics frame, return false to exit physics loop
    public final boolean update() {
        // Each early return exits before renderState.kind is set, before cooldown ticks and before
        // any movement, so the actor is completely frozen for that frame.
        if (GameScreen.inputLocked == true) {
            return false;
        }

        if (this.flags[3] == false) {
            return false;
        }

        if (this.frame == -1) {
            return false;
        }

        if (GameState.cameraPanning == true) {
            return false;
        }

        renderState.kind = kind; // sprite id (type)

        // cooldown counts down by one per frame and stops at 0.
        if (cooldown > 0) {
            cooldown--;
        }

        // The move uses last frame's velocity. The step values are added only afterwards, so
        // acceleration shows up on the next frame.
        applyVelocity(false);

        velX += stepX;
        velY += stepY;
        // Only downward speed is capped: 4096 is 16 px per frame in 8-bit fixed point. Upward
        // speed has no bound here.
        if (velY > 4096) {
            velY = 4096;
        }

        // During a script, all input handling below is skipped. The only kind 0 logic is the
        // landing from state 17, and the method returns true.
        if (GameState.scriptRunning == true) {
            switch (kind) {
                case 0: // Player
                    switch (state) {
                        case 17:
                            if (isOnGround() == true) {
                                phase = 0;
                                setState(0,1);
                                resetMoveInput();
                                GameScreen.airMoves = 0;
                            }
                            break;
                    }
                    break;
            }

            if (scriptEntry < 0) {
                return true;
            }

            // Effect rows are finished by writing 99 to column 7 and releasing scriptEntry. For
            // type 6, a positive column 3 makes column 4 a countdown, decremented once per frame
            // after the animation ends. Otherwise the effect finishes at once.
            if (GameState.script[scriptEntry][0] == 6) {
                if (animDone == true) {
                    if (GameState.script[scriptEntry][3] > 0) {
                        GameState.script[scriptEntry][4]--;
                        if (GameState.script[scriptEntry][4] == 0) {
                            GameState.script[scriptEntry][7] = 99;
                            scriptEntry = -1;
                        }
                    } else {
                        GameState.script[scriptEntry][7] = 99;
                        scriptEntry = -1;
                    }
                }
            } else if (GameState.script[scriptEntry][0] == 7) { // reach target x
                // The target counts as reached inside a window of one frame's |velX| around
                // targetX. For example, targetX 50 and velX 512 accept posX from 12288 to 13312.
                if (posX < (targetX<<8) - Math.abs(velX) || posX > (targetX<<8) + Math.abs(velX)) {
                } else {
                    setState(0, 1);
                    GameState.script[scriptEntry][7] = 99;
                    scriptEntry = -1;
                }
            } else if (GameState.script[scriptEntry][0] == 8) { // reach target y
                if (posY < (targetY<<8) - Math.abs(velY) || posY > (targetY<<8) + Math.abs(velY)) {
                } else {
                    setState(0, 1);
                    GameState.script[scriptEntry][7] = 99;
                    scriptEntry = -1;
                }
            }
            return true;
        } else if (GameState.targetLock == true && GameScreen.targetLockTimer++ > 300) {
            GameScreen.targetLockTimer = 0;
            GameState.targetLock = false;
        }

        // If the row 16 px below posY is outside the map, the player switches to state 10.
        // playerDown makes this fire once; it is cleared again on respawn.
        if (GameScreen.playerDown == false) { // fell below the map
            if (DataFile.rowValid(((posY>>8)+16) / DataFile.tileH) == true) {
            } else {
                changeKind(0,10);
                GameScreen.playerDown = true;
            }
        }

        // The input-driven logic below runs only while GameState.state is 7. Otherwise the frame
        // ends with false after movement has already been applied.
        if (GameState.state != 7) {
            return false;
        }

        // Kinds other than 0 and 2 match no case and fall through to return true.
        switch (kind) {
            case 0:
                // This discards any pending request while in the player kind. Only chainComboOrEnd, used
                // by kind 2, acts on it.
                if (GameScreen.hitLanded == true) {
                    GameScreen.hitLanded = false;
                }

                // Tutorial checks still run while paused. The pause test comes right after them
                // and skips all state handling for the frame.
                GameScreen.checkTutorial();

                if (GameScreen.paused == true) {
                    break;
                }

                // HP at or below zero forces state 10 unless the actor is already in 10 or 11. The
                // state switch below still runs in the same frame.
                if (GameData.getHp(0) <= 0) { // death animation
                    if (state != 10 && state != 11) {
                        setState(10,1);
                    }
                }

                // Only state 2 can start a combo here. tryStartCombo reads the fire press again
                // and switches to kind 2 state 4.
                if (GameScreen.isFirePressed(true) == true) {
                    if (state == 2 && tryStartCombo() == true) {
                        break;
                    }
                }

                // In states 7 and 8, fire, up, down and the diagonals take priority. Each breaks
                // out before the state switch, and vertical moves shift the position by 32 px
                // (32<<8).
                if (state == 7 || state == 8) {
                    if (GameScreen.isFirePressed(true) == true) {
                        changeKind(2,0);
                        break;
                    } else if (GameScreen.isUpPressed(true) == true) {
                        posY -= 32<<8;
                        setState(16,1);
                        break;
                    } else if (GameScreen.isDownPressed(true) == true) {
                        posY += 32<<8;
                        setState(15,1);
                        break;
                    } else if (GameScreen.isUpRightPressed(true) == true || GameScreen.isUpLeftPressed(true) == true) {
                        posY -= 32<<8;
                        setState(28,1);
                        steerFromInput();
                        break;
                    }
                }

                // Several cases below set a state and keep evaluating, so a later setState in the
                // same case can override an earlier one within one frame.
                switch (state) {
                    case 0:
                        // Moving to state 4 here does not end the case. The input chain below can
                        // still replace it with another state this frame.
                        if (isCeilingAbove() == true) {
                            setState(4,1);
                        }

                        // The combo test runs first, so fire beats every direction input in state
                        // 0.
                        if (tryStartCombo() == true) {
                        } else if (GameScreen.isUpPressed(true) == true) {
                            setState(12,1);
                        } else if (GameScreen.isUpRightPressed(true) == true) {
                            driftingForward = true;
                            flipDirection(true);
                            setState(27,1);
                        } else if (GameScreen.isUpLeftPressed(true) == true) {
                            driftingForward = true;
                            flipDirection(false);
                            setState(27,1);
                        } else if (GameScreen.isDownPressed(true) == true) {
                            setState(3,1);
                        } else if (GameScreen.isRightPressed(false) == true) { // Right
                            // directionRepeated chooses the gait: false enters state 1 and true
                            // enters state 2 and clears the flag, so a second press in the same
                            // direction gives state 2.
                            GameScreen.updateDirection();
                            GameScreen.lastMoveDirection = 1;
                            driftingForward = true;
                            if (GameScreen.directionRepeated == false) {
                                faceDirection(1, baseSpeed);
                            } else {
                                faceDirection(2, baseSpeed);
                                GameScreen.directionRepeated = false;
                            }
                        } else if (GameScreen.isLeftPressed(false) == true) { // Left
                            GameScreen.updateDirection();
                            GameScreen.lastMoveDirection = 0;
                            driftingForward = true;
                            if (GameScreen.directionRepeated == false) {
                                faceDirection(1, baseSpeed);
                            } else {
                                faceDirection(2, baseSpeed);
                                GameScreen.directionRepeated = false;
                            }
                        } else {
                            fallIfUnsupported();
                        }
                        break;
                    case 1:
                        updateWalkOrRun();
                        break;
                    case 2:
                        updateWalkOrRun();
                        break;
                    case 3:
                        advanceWhenAnimDone(4);
                        break;
                    case 4:
                        // These checks have no else between them, so one frame can process several
                        // inputs. For example, fire switches to kind 2 state 4, and a held left or
                        // right can then still call setState(5).
                        steerFromInput();
                        if (GameScreen.isUpPressed(true) == true) {
                            if (isCeilingAbove() == false) {
                                setState(0,1);
                            }
                        }
                        if (GameScreen.isDownPressed(true) == true) {
                            // Dropping down is allowed only when standing on a platform. The 32 px
                            // shift moves the actor below it before the fall state starts.
                            if (Actor.isPlayerOnPlatform() == true) {
                                posY += 32<<8;
                                setState(15,1);
                            }
                        }
                        if (GameScreen.isFirePressed(true) == true) {
                            if (isCeilingAbove() == false) {
                                changeKind(2,4);
                            }
                        }
                        if (GameScreen.isLeftPressed(true) == true || GameScreen.isRightPressed(true) == true) {
                            setState(5,1);
                        }
                        fallIfUnsupported();
                        break;
                    case 5:
                        advanceWhenAnimDone(4);
                        fallIfUnsupported();
                        break;
                    case 6:
                        advanceWhenAnimDone(18);
                        break;
                    case 18:
                        advanceWhenAnimDone(0);
                        break;
                    case 29:
                        advanceWhenAnimDone(0);
                        fallIfUnsupported();
                        break;
                    case 7:
                        fallIfUnsupported();
                        // Both directions pass the same arguments, so the facing change is left
                        // entirely to faceDirection.
                        if (GameScreen.isRightPressed(false) == true) { // Right
                            driftingForward = true;
                            faceDirection(8, baseSpeed);
                        } else if (GameScreen.isLeftPressed(false) == true) { // Left
                            driftingForward = true;
                            faceDirection(8, baseSpeed);
                        }
                        break;
                    case 8:
                        fallIfUnsupported();
                        // fallIfUnsupported may already have switched to state 15 through changeKind. This
                        // re-check keeps that change from being overwritten by state 7.
                        if (state != 8) {
                        } else if (GameScreen.isLeftPressed(false) == true || GameScreen.isRightPressed(false) == true) {
                        } else {
                            // With no horizontal input held, state 8 returns to 7 and the drift
                            // and latch flags are cleared.
                            setState(7,1);
                            resetMoveInput();
                        }
                        break;
                    case 12:
                        advanceWhenAnimDone(13);
                        break;
                    case 13:
                        handleAirInput();
                        // Wall cling and jump attack take priority. Otherwise the actor drifts 10
                        // px per frame and may take a second jump.
                        if (tryWallCling() == true || tryJumpAttack() == true) {
                        } else {
                            advanceX(10);
                            // A latched up press during state 13 becomes a jump into state 16 and
                            // marks airMoves as 1.
                            if (inputLatched == true) {
                                setState(16,1);
                                GameScreen.airMoves = 1;
                                inputLatched = false;
                            } else {
                                advanceWhenAnimDone(15);
                            }
                        }
                        break;
                    case 15:
                        handleAirInput();
                        if (tryWallCling() == true) {
                        } else {
                            // Fire with airMoves 0, 1 or 2 starts an air attack and sets airMoves
                            // to 3, which stops any further air attack until landing resets it to
                            // 0.
                            if (GameScreen.isFirePressed(true) == true) {
                                if (GameScreen.airMoves == 0) {
                                    changeKind(2,2);
                                    GameScreen.airMoves = 3;
                                    break;
                                } else if (GameScreen.airMoves == 2 || GameScreen.airMoves == 1) {
                                    changeKind(2,2);
                                    GameScreen.airMoves = 3;
                                    break;
                                }
                            }
                            advanceX(10);
                            // The latch is cleared even when the animation has not ended, so the
                            // press is spent whether or not state 16 is reached.
                            if (inputLatched == true) {
                                if (GameScreen.isUpPressed(true) == true) {
                                    driftingForward = lastDirectionFlag;
                                }
                                advanceWhenAnimDone(16);
                                inputLatched = false;
                            }
                            // The landing check runs last, so touching ground overrides any switch
                            // to state 16 made earlier in this frame.
                            if (isOnGround() == true) {
                                phase = 0;
                                setState(17,1);
                                resetMoveInput();
                                GameScreen.airMoves = 0;
                            }
                        }
                        break;
                    case 16:
                        steerFromInput();
                        if (tryWallCling() == true || tryDoubleJumpAttack() == true) {
                        } else {
                            // State 16 drifts 6 px per frame instead of the 10 px used in states
                            // 13 and 15.
                            advanceX(6);
                            advanceWhenAnimDone(15);
                        }
                        break;
                    case 17:
                        // After the landing animation, a living actor goes to state 0 when no
                        // horizontal key is held and to state 1 with steering otherwise. At zero
                        // HP it goes to state 11.
                        if (animDone == true) {
                            inputLatched = false;
                            latchUsed = false;
                            resetMoveInput();
                            if (GameData.getHp(0) > 0) {
                                if (GameScreen.isRightPressed(false) == false && GameScreen.isLeftPressed(false) == false) {
                                    setState(0,1);
                                    break;
                                }
                                steerFromInput();
                                setState(1,1);
                                break;
                            }
                            setState(11,1);
                        }
                        break;
                    case 19:
                        // State 19 is entered from tryWallCling. Open space above climbs 32 px
                        // into state 16, and open space below drops into state 15.
                        if (isWallOpenAbove() == true) {
                            driftingForward = true;
                            posY -= 32<<8;
                            setState(16,1);
                        } else if (isWallOpenBelow() == true) {
                            driftingForward = true;
                            setState(15,1);
                        } else if (GameScreen.isFirePressed(true) == true) {
                            changeKind(2,1);
                        } else {
                            // flags[0] selects the state pair: true uses 22/23 and the up-left or
                            // left keys, false uses 20/21 and the up-right or right keys.
                            if (flags[0]) {
                                if (GameScreen.isUpPressed(false) == true && isCeilingAbove() == false) {
                                    setState(22,1);
                                } else if (GameScreen.isDownPressed(false) == true) {
                                    setState(23,1);
                                } else if (GameScreen.isUpLeftPressed(true) == true) {
                                    setState(24,1);
                                } else if (GameScreen.isLeftPressed(true) == true) {
                                    setState(15,1);
                                    steerFromInput();
                                }
                            } else {
                                if (GameScreen.isUpPressed(false) == true && isCeilingAbove() == false) {
                                    setState(20,1);
                                } else if (GameScreen.isDownPressed(false) == true) {
                                    setState(21,1);
                                } else if (GameScreen.isUpRightPressed(true) == true) {
                                    setState(24,1);
                                } else if (GameScreen.isRightPressed(true) == true) {
                                    setState(15,1);
                                    steerFromInput();
                                }
                            }
                        }
                        break;
                    case 20:
                    case 22:
                        if (isWallOpenAbove() == true) {
                            driftingForward = true;
                            posY -= 32<<8;
                            setState(16,1);
                            break;
                        } else if (flags[0]) {
                            if (GameScreen.isUpLeftPressed(true) == true) {
                                setState(24,1);
                                break;
                            } else if (GameScreen.isLeftPressed(true) == true) {
                                setState(15,1);
                                steerFromInput();
                                break;
                            }
                        } else {
                            if (GameScreen.isUpRightPressed(true) == true) {
                                setState(24,1);
                                break;
                            } else if (GameScreen.isRightPressed(true) == true) {
                                setState(15,1);
                                steerFromInput();
                                break;
                            }
                        }

                        // While up or down is held and no ceiling is above, the actor stays in its
                        // current state. Any other case falls back to state 19.
                        if (GameScreen.isUpPressed(false) == true || GameScreen.isDownPressed(false) == true) {
                            if (isCeilingAbove() == false) {
                                break;
                            }
                        }
                        setState(19,1);
                        break;
                    case 21:
                    case 23:
                        if (isWallOpenBelow() == true) {
                            driftingForward = true;
                            setState(15,1);
                        } else {
                            // While up or down is held, the actor stays until it touches ground
                            // and then returns to state 0. Releasing both returns it to state 19.
                            if (GameScreen.isUpPressed(false) == true || GameScreen.isDownPressed(false) == true) {
                                if (isOnGround() == true) {
                                    setState(0,1);
                                    GameScreen.showKeyHints(-1, -1);
                                }
                            } else {
                                setState(19,1);
                            }
                        }
                        break;
                    case 24:
                        if (animDone == true) {
                            // Once the animation ends, the facing flips and the position is
                            // nudged: 18 px right when the new flags[0] is true, 1 px left
                            // otherwise. animDone is still true, so the next line moves straight
                            // to state 13.
                            flipDirection(!flags[0]);
                            if (flags[0]) {
                                posX += 18<<8;
                            } else {
                                posX -= 1<<8;
                            }
                            driftingForward = true;
                            advanceWhenAnimDone(13);
                        }
                        break;
                    case 25:
                        steerFromInput();
                        if (tryWallCling() == true || tryJumpAttack() == true) {
                        } else {
                            // The up press is latched before the test, so holding up through state
                            // 25 chains into state 26 as a second jump.
                            latchJumpPress();
                            if (inputLatched == true) {
                                setState(26,1);
                                GameScreen.airMoves = 1;
                                inputLatched = false;
                            } else {
                                advanceWhenAnimDone(15);
                            }
                        }
                        break;
                    case 26:
                        steerFromInput();
                        if (tryWallCling() == true || tryDoubleJumpAttack() == true) {
                        } else {
                            advanceWhenAnimDone(15);
                        }
                        break;
                    case 27:
                        steerFromInput();
                        latchJumpPress();
                        if (tryWallCling() == true || tryJumpAttack() == true) {
                        } else {
                            if (GameScreen.isUpPressed(true) == true) {
                                driftingForward = false;
                                inputLatched = false;
                                setState(16,1);
                                GameScreen.airMoves = 1;
                            } else if (inputLatched == true) {
                                setState(28,1);
                                GameScreen.airMoves = 1;
                                inputLatched = false;
                            } else {
                                advanceWhenAnimDone(15);
                                // Marks that the actor left state 27 by falling. State 15 uses
                                // this to restore forward drift on an up press.
                                lastDirectionFlag = true;
                            }
                        }
                        break;
                    case 28:
                        steerFromInput();
                        if (tryWallCling() == true || tryDoubleJumpAttack() == true) {
                        } else {
                            advanceWhenAnimDone(15);
                        }
                        break;
                    case 31:
                        // Stays in state 31 until actor slot 22 becomes inactive. It then releases
                        // GameState.waitFlag.
                        if (GameState.actors[22].flags[3] == false) {
                            GameState.waitFlag = false;
                            setState(0,1);
                        }
                        break;
                    case 9:
                        if (animDone == true) {
                            // After the animation, a living actor that is not down returns to
                            // state 0 only when it is off a platform and on ground. Otherwise it
                            // falls in state 15. A dead or downed actor goes to state 10.
                            if (GameData.getHp(0) > 0 && GameScreen.playerDown == false) {
                                if (Actor.isPlayerOnPlatform() == false) {
                                    if (isOnGround() == true) {
                                        setState(0,1);
                                        break;
                                    }
                                }
                                setState(15,1);
                            } else {
                                setState(10,1);
                            }
                        }
                        break;
                    case 10:
                        if (animDone == true) {
                            setState(11,1);
                        }
                        break;
                    case 11:
                        if (animDone == true) {
                            GameScreen.showKeyHints(-1, -1);
                            // Integer division rounds down: a max HP of 250 costs 1250/100 = 12,
                            // and a max HP of 19 costs 0.
                            int respawnCost = (GameData.getMaxHp(0) * 5) / 100;
                            GameData.damageHp(0, respawnCost);
                            GameScreen.menuState.addDamageNumber(posX>>8, (posY>>8) + hitBox[1], respawnCost);
                            // If the cost empties HP, the actor is marked down and is not
                            // respawned. It stays in state 11.
                            if (GameData.getHp(0) <= 0) {
                                GameScreen.playerDown = true;
                            }
                            // setState(0) runs before the saved position is restored. The
                            // level-specific branches below then override it with state 19 and a
                            // fixed facing.
                            if (GameData.getHp(0) > 0) { // respawn at the last position
                                setState(0,1);
                                // The fall's forward drift (driftingForward) ends with it.
                                resetMoveInput();
                                posX = lastX;
                                posY = lastY;
                                if (GameState.levelId == 404 || GameState.levelId == 405 || GameState.levelId == 406) {
                                    flipDirection(true);
                                    setState(19,1);
                                } else if (GameState.levelId == 407) {
                                    flipDirection(false);
                                    setState(19,1);
                                }
                                // The camera is re-aimed at the selected actor, which may not be
                                // this one, after the position jump.
                                Physics.setCameraTarget(true, GameState.actors[GameState.selectedActor]);
                                GameScreen.playerDown = false;
                                break;
                            }
                        }
                        break;
                    case 32:
                        if (animDone == true) {
                            setState(0,1);
                        }
                        break;
                    case 33:
                    case 34:
                    case 35:
                        if (animDone == true) {
                            setState(0,1);
                        }
                        break;
                    case 36:
                        if (animDone == true) {
                            setState(37,1);
                        }
                        break;
                    case 37:
                        if (animDone == true) {
                            setState(0,1);
                        }
                        break;
                }
                break;
            case 2:
                // comboFacesRight records the last horizontal press while kind is 2: left gives false and
                // right gives true. chainComboOrEnd passes it to flipDirection, matching steerFromInput,
                // where right uses true.
                if (GameScreen.isLeftPressed(true) == true) {
                    // comboFacesRight is written before the state switch, so a press in the same
                    // frame that a combo chains is already used.
                    GameScreen.comboFacesRight = false;
                }

                if (GameScreen.isRightPressed(true) == true) {
                    GameScreen.comboFacesRight = true;
                }

                switch (state) {
                    // Attack states return to movement states when their animations end: 0 to 7, 1
                    // to 19, 2 and 3 to 15, 12 and 18 to 0, and 14 on landing to 36.
                    case 0:
                        if (animDone == true) {
                            changeKind(0,7);
                        }
                        break;
                    case 1:
                        if (animDone == true) {
                            changeKind(0,19);
                        }
                        break;
                    case 2:
                    case 3:
                        if (animDone == true) {
                            changeKind(0,15);
                        }
                        break;
                    case 7:
                        advanceWhenAnimDone(8);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                        // Only attack state 4 checks for support, so the actor can fall out of the
                        // first combo hit.
                        if (state == 4) {
                            fallIfUnsupported();
                        }
                        // The combo continues to the next state number, so 4 chains to 5, 5 to 6,
                        // 6 to 7 and 10 to 11.
                        chainComboOrEnd(state + 1);
                        break;
                    case 8:
                        if (state == 4) {
                            fallIfUnsupported();
                        }
                        chainComboOrEnd(11);
                        break;
                    case 9:
                        if (animDone == true) {
                            advanceWhenAnimDone(11);
                        }
                        break;
                    case 11:
                        if (animDone == true) {
                            setState(12,1);
                        }
                        break;
                    case 12:
                        if (animDone == true) {
                            changeKind(0,0);
                        }
                        break;
                    case 13:
                        advanceWhenAnimDone(14);
                        break;
                    case 14:
                        if (isOnGround() == true) {
                            changeKind(0,36);
                        }
                        break;
                    case 18:
                        if (animDone == true) {
                            changeKind(0,0);
                        }
                        break;
                }
                break;
        }
        // Every frame that passes the early returns and the GameState.state check returns true,
        // whatever state was processed.
        return true;
    }

    /**
     * Moves the sprite by its velocity in tile-sized steps, checking collisions on the way.
     * <br/>velX / velY = current velocity, stepX / stepY = added to the velocity each frame
     * @param force when true, runs even if the sprite is not moving
     * @return false if the sprite is not moving and force is false
     */
    public final boolean applyVelocity(boolean force) {
        if (force == false && velX == 0 && velY == 0) {
            return false;
        }

        // Split the move into substeps of at most about one tile each, so a fast sprite cannot
        // pass through a tile between checks. With a tileW of 16 and velX 8192 (32 px),
        // 8192/16 = 512, and 512>>8 = 2, plus 1 gives 3 steps. The +1 keeps the step count at
        // least 1 when the sprite moves slower than a tile per frame.
        int steps = Math.max((Math.abs(velX / DataFile.tileW) >> 8), (Math.abs(velY / DataFile.tileH) >> 8)) + 1;
        // Integer division drops the remainder. In the example above substepX is 2730, so 3 × 2730 =
        // 8190 and 2 of the 8192 units are lost this frame.
        int substepX = velX / steps;
        int substepY = velY / steps;

        // -1 marks no contact recorded in this call. The final probes and isOnGround read these
        // fields after the loop.
        hitLeft = -1;
        hitRight = -1;
        hitUp = -1;
        hitDown = -1;

        for (int s = 0; s < steps; s++) {
            // x is applied and resolved before y in each substep, so each axis is checked on its
            // own. A zeroed substep stops motion on that axis for the remaining substeps, but velX
            // and velY are left unchanged.
            posX += substepX;
            if (velX != 0) {
                boolean hitX = (velX > 0 ?
                    collideHorizontal(1, false) : collideHorizontal(-1, false));
                // collideSolidActors only runs when the tile probe reports no hit, because of the
                // short-circuit. When it does run, it can snap posX against a solid actor's box
                // before the step is zeroed.
                if (hitX == true || collideSolidActors(velX, 0)) {
                    substepX = 0;
                }
            }
            posY += substepY;
            if (velY != 0) {
                boolean hitY = (velY > 0 ?
                    collideVertical(1, false) : collideVertical(-1, false));
                if (hitY == true || collideSolidActors(0, velY)) {
                    substepY = 0;
                }
            }
        }

        // While active, the actor in slot 5 is moved to the slot 0 actor's position on every move.
        if (slot == 0) {
            final Actor follower = GameState.actors[5];
            if (follower.flags[3] == true) {
                follower.posX = posX;
                follower.posY = posY;
            }
        }

        // Carry a linked actor along while in state 13 or 14
        if (slot == 0 && kind == 2 && (state == 13 || state == 14)) {
            int carriedSlot = -1;
            // The search runs from the highest slot down, so the highest-numbered active, linked
            // actor of kind 45, 54 or 66 is carried.
            for (int i = GameState.actorCount - 1; i >= 0; i--) {
                final Actor candidate;
                if ((candidate = GameState.actors[i]) == null) {
                } else if (candidate.flags[3] == true) {
                    if (candidate.kind == 45 || candidate.kind == 54 || candidate.kind == 66) {
                        if (candidate.linked == true) {
                            carriedSlot = i;
                            break;
                        }
                    }
                }
            }

            if (carriedSlot >= 0) {
                final Actor carried = GameState.actors[carriedSlot];
                if (carried.flags[3] == true) {
                    if (carried.linked == true) {
                        // In state 14 the carried actor is put into state 11 once. Later frames
                        // skip setState because it is already 11.
                        if (state == 14) {
                            if (carried.state != 11) {
                                carried.setState(11,1);
                            }
                        }
                        carried.posX = posX;
                        carried.posY = posY;
                    }
                }
            }
        }

        // Probe the sides that were not hit while moving
        if (hitLeft == -1 && velX <= 0) {
            // A sprite with no horizontal velocity passes both of the following x tests, so both
            // sides are probed.
            collideHorizontal(-1, true);
        }

        if (hitRight == -1 && velX >= 0) {
            collideHorizontal(1, true);
        }

        if (hitUp == -1 && velY <= 0) {
            collideVertical(-1, true);
        }

        if (hitDown == -1 && velY >= 0) {
            collideVertical(1, true);
        }

        // true means a move was attempted, even if every substep was blocked.
        return true;
    }

    // Begin helper methods

    /**
     * Advance to given state after animation, or return to the player kind
     */
    private void chainComboOrEnd(int next) {
        // hitLanded is only consumed here while kind is 2. Kind 0 clears it every frame, so a
        // request made then is dropped.
        if (GameScreen.hitLanded == true && GameScreen.isFirePressed(false) == true) {
            GameScreen.hitLanded = false;
            comboQueued = true;
        }

        // Without a queued combo, a grounded actor goes to kind 2 state 0, which in turn hands
        // back to kind 0 state 7 when its animation ends. An airborne actor goes to kind 0 state
        // 15.
        if (animDone == true) {
            if (comboQueued == true) {
                // The turn only happens once the current animation ends. comboQueued carries the
                // request across frames until then and is cleared after use.
                flipDirection(GameScreen.comboFacesRight);
                setState(next,1);
                comboQueued = false;
            } else if (isOnGround() == true) {
                setState(0,1);
            } else {
                changeKind(0,15);
            }
        }
    }

    private boolean tryStartCombo() {
        if (GameScreen.isFirePressed(true) == true) {
            // The combo starts at kind 2 state 4. comboFacesRight is seeded from the current
            // facing, so if no direction is pressed during the combo the facing is kept.
            changeKind(2,4);
            GameScreen.comboFacesRight = flags[0];
            return true;
        }
        return false;
    }

    private boolean tryJumpAttack() {
        // airMoves limits repeats of changeKind(2,2). tryJumpAttack accepts only mode 0 and sets 1,
        // tryDoubleJumpAttack accepts up to 1 and sets 2, and state 15 accepts 0 to 2 and sets 3. Mode 3
        // blocks all three until airMoves is set back to 0.
        if (GameScreen.isFirePressed(true) == true && GameScreen.airMoves == 0) {
            changeKind(2,2);
            GameScreen.airMoves = 1;
            return true;
        }
        return false;
    }

    private boolean tryDoubleJumpAttack() {
        // Accepts mode 0 or 1, so this also fires after tryJumpAttack has used its turn.
        if (GameScreen.isFirePressed(true) == true && GameScreen.airMoves <= 1) {
            changeKind(2,2);
            GameScreen.airMoves = 2;
            return true;
        }
        return false;
    }

    private boolean isOnGround() {
        // A hitDown of 3 or more counts as ground. -1 (no contact) and values 0 to 2 do not.
        if (hitDown >= 3) {
            return true;
        }
        return false;
    }

    private boolean isCeilingAbove() {
        // The probe uses the top of the hit box at the hitBox[0] edge when flags[0] is true, or
        // the hitBox[2] edge otherwise. For example, x 40 with tileW 16 tests column 2.
        final int x = (posX>>8) + (flags[0] ? hitBox[0] : hitBox[2]);
        final int y = (posY>>8) + hitBox[1];

        // Tile values of 3 or more block the way, except 4 and 5, which are treated as open.
        if (DataFile.tileAt(x / DataFile.tileW, (y / DataFile.tileH) - 1) >= 3) {
            if (DataFile.tileAt(x / DataFile.tileW, (y / DataFile.tileH) - 1) == 4) {
            } else if (DataFile.tileAt(x / DataFile.tileW, (y / DataFile.tileH) - 1) == 5) {
            } else {
                return true;
            }
        }
        return false;
    }

    private void handleAirInput() {
        // The latch runs before steering, so a diagonal press can latch a jump and turn the actor
        // in the same frame.
        latchJumpPress();
        steerFromInput();
    }

    private void resetMoveInput() {
        // All five input-carry fields are cleared. comboQueued is left as it is.
        driftingForward = false;
        stepOffset = 0;
        inputLatched = false;
        latchUsed = false;
        lastDirectionFlag = false;
    }

    private void latchJumpPress() {
        // This is a one-shot latch. The first up, up-right or up-left press sets inputLatched.
        // latchUsed blocks any further latch until resetMoveInput, or state 17 finishing, clears
        // both flags.
        if ((GameScreen.isUpPressed(true) || GameScreen.isUpRightPressed(true) || GameScreen.isUpLeftPressed(true)) == false) {
        } else if (latchUsed == false) {
            inputLatched = true;
            latchUsed = true;
        }
    }

    private boolean tryWallCling() {
        // The terms run left to right. isWallOpenAbove and isWallOpenBelow short-circuit the rest, but
        // once they pass, collideHorizontal(-1, true) is always called before the facing test, even when
        // facing the other way. Its probe still runs in that case.
        boolean checked = isWallOpenAbove() == false
            && isWallOpenBelow() == false
            && (flags[0] == false || DataFile.isColumnInside(((posX>>8) + hitBox[2]) / DataFile.tileW + 1))
            && (collideHorizontal(-1, true) && flags[0] == false || collideHorizontal(1, true) && flags[0]);

        // On success the actor clings in state 19 and all drift and latch state is cleared.
        if (checked == true) {
            setState(19,1);
            resetMoveInput();
            return true;
        }
        return false;
    }

    private void steerFromInput() {
        // Right and up-right set flags[0] true, and left and up-left set it false. Both also start
        // forward drift.
        if (GameScreen.isRightPressed(false) == true  || GameScreen.isUpRightPressed(true) == true) {// Right
            driftingForward = true;
            flipDirection(true);
        } else if (GameScreen.isLeftPressed(false) == true  || GameScreen.isUpLeftPressed(true) == true) {// Left
            driftingForward = true;
            flipDirection(false);
        }
    }

    // Switches to the given state once the animation has finished
    private boolean advanceWhenAnimDone(int next) {
        if (animDone == true) {
            setState(next,1);
            return true;
        }
        return false;
    }

    private void advanceX(int step) {
        // Moves only while driftingForward is set. flags[0] false moves step pixels left and true
        // moves right. The side moved toward is then probed so the new position is resolved
        // against tiles.
        if (driftingForward == false) {
        } else {
            // For example, step 10 with flags[0] false gives stepOffset -10, which subtracts 2560
            // from posX.
            if (flags[0] == false) {
                stepOffset = -step;
            } else {
                if (flags[0]) {
                    stepOffset = step;
                }
            }
            posX += (stepOffset << 8);
            if (flags[0] == false) {
                collideHorizontal(-1,true);
            }
            if (flags[0]) {
                collideHorizontal(1,true);
            }
        }
    }

    private void updateWalkOrRun() {
        // States 1 and 2 share this method. Each branch tests the state explicitly, so the order
        // here sets the priority of the inputs.
        if (state == 1 && (GameScreen.isUpPressed(true) == true || GameScreen.isUpRightPressed(true) == true || GameScreen.isUpLeftPressed(true) == true)) {
            setState(27,1);
            steerFromInput();
        } else if (state == 1 && GameScreen.isDownPressed(true) == true) {
            setState(29,1);
        } else if (state == 1 && (GameScreen.isLeftPressed(false) == false && GameScreen.isRightPressed(false) == false)) {
            setState(0,1);
            resetMoveInput();
        } else if (state == 2 && (GameScreen.isUpPressed(true) == true || GameScreen.isUpRightPressed(true) == true || GameScreen.isUpLeftPressed(true) == true)) {
            setState(25,1);
            steerFromInput();
        } else if (state == 2 && GameScreen.isDownPressed(true) == true) {
            setState(29,1);
        } else if (state == 2 && (flags[0] && GameScreen.isLeftPressed(true) == true
            || flags[0] == false && GameScreen.isRightPressed(true) == true)) {
            // In state 2, pressing against the current facing goes to state 6 and clears the drift
            // and latch flags.
            setState(6,1);
            resetMoveInput();
        } else {
            // Slide around the corner of a type 3 tile that was hit
            if (hitUp == 3 || hitRight == 3  || hitDown == 3 || hitLeft == 3) {
                int aboveY = (posY>>8) + hitBox[1] - 1;
                int rowAbove = aboveY / DataFile.tileH;
                // Java integer division truncates toward zero, so -5/16 would give row 0. This
                // forces row -1 for small negative coordinates.
                if (aboveY < 0 && aboveY > -DataFile.tileH) {
                    rowAbove = -1;
                }
                int rowBelow = ((posY>>8) + hitBox[3] + 1) / DataFile.tileH;
                int leftX = (posX>>8) + hitBox[0] - 1;
                int leftColumn = leftX / DataFile.tileW;
                // The same truncation fix applies to the column left of the box.
                if (leftX < 0 && leftX > -DataFile.tileW) {
                    leftColumn = -1;
                }
                int rightColumn = ((posX>>8) + hitBox[2] + 1) / DataFile.tileW;

                if (hitLeft == 3 && state == 6) {
                    if (DataFile.tileAt(leftColumn, rowAbove) != 3) {
                        // Corner nudges move 4 px (1<<10) and then re-probe the axis that was
                        // moved.
                        posY -= 1<<10;
                        collideVertical(-1, false);
                    } else if (DataFile.tileAt(leftColumn, rowBelow) != 3) {
                        posY += 1<<10;
                        collideVertical(1, false);
                    }
                } else if (hitRight == 3 && state == 7) {
                    if (DataFile.tileAt(rightColumn, rowAbove) != 3) {
                        posY -= 1<<10;
                        collideVertical(-1, false);
                    } else if (DataFile.tileAt(rightColumn, rowBelow) != 3) {
                        posY += 1<<10;
                        collideVertical(1, false);
                    }
                } else if (hitUp == 3 && state == 4) {
                    if (DataFile.tileAt(leftColumn, rowAbove) != 3) {
                        posX -= 1<<10;
                        collideHorizontal(-1, false);
                    } else if (DataFile.tileAt(rightColumn, rowAbove) != 3) {
                        posX += 1<<10;
                        collideHorizontal(1, false);
                    }
                } else if (hitDown == 3 && state == 5) {
                    if (DataFile.tileAt(leftColumn, rowBelow) != 3) {
                        posX -= 1<<10;
                        collideHorizontal(-1, false);
                    } else if (DataFile.tileAt(rightColumn, rowBelow) != 3) {
                        posX += 1<<10;
                        collideHorizontal(1, false);
                    }
                }
            }
            fallIfUnsupported();
        }
    }

    private void fallIfUnsupported() {
        // On a platform nothing is checked. Otherwise the downward probe runs and, without ground,
        // the actor becomes kind 0 state 15 from either kind.
        if (Actor.isPlayerOnPlatform() == false) {
            collideVertical(1, true);
            if (isOnGround() == true) {
            } else {
                changeKind(0, 15);
            }
        }
    }

    private boolean isWallOpenAbove() {
        // Looks one tile beyond the facing edge. Adding tileW-1 to the edge means any partial
        // overlap reaches the next column. The result is true when the tile value there is below
        // 3.
        final int aheadX = (posX>>8) + (flags[0] ? (hitBox[2] + (DataFile.tileW - 1)) : (hitBox[0] - (DataFile.tileW - 1)));
        // Checks the row just above the box top. For example, posX 100 px, hitBox[2] 8 and tileW
        // 16 with flags[0] true give x 123, which is column 7.
        if (DataFile.tileAt(aheadX / DataFile.tileW, ((posY>>8) + hitBox[1]) / DataFile.tileH - 1) < 3) {
            return true;
        }
        return false;
    }

    private boolean isWallOpenBelow() {
        final int aheadX = (posX>>8) + (flags[0] ? (hitBox[2] + (DataFile.tileW - 1)) : (hitBox[0] - (DataFile.tileW - 1)));
        // Same column as isWallOpenAbove, but tested one row above the box bottom (hitBox[3])
        // instead of the top.
        if (DataFile.tileAt(aheadX / DataFile.tileW, ((posY>>8) + hitBox[3]) / DataFile.tileH - 1) < 3) {
            return true;
        }
        return false;
    }

    /**
     * Checks the active solid actors against this sprite and, on contact, places it
     * against the touched side of that actor's box. Returns true on contact.
     */
    private boolean collideSolidActors(int dirX, int dirY) {
        Actor solid;
        // The loop goes from the highest index down to 3, so actors in slots 0 to 2 are never
        // tested. Only the first active, frozen actor that isHitBy accepts is used.
        for (int i = GameState.actorCount - 1; i >= 3; i--) {
            if ((solid = GameState.actors[i]) == null) {
                continue;
            } else if (solid.flags[3] == false) {
                continue;
            } else if (solid.frozen == false) {
                continue;
            }
            // The snap formulas place this box 1 px outside the solid actor's box. For example, a
            // solid at 200 px with box[0] -8 and our hitBox[2] 6 gives posX 185 px, putting our
            // right edge at 191 against its left edge at 192.
            if (isHitBy(solid)) {
                // The x direction wins whenever dirX is non-zero, so callers pass 0 for the axis
                // they are not resolving.
                if (dirX != 0) {
                    if (dirX > 0) {
                        posX = (solid.posX + ((solid.fillAttackBox()[0] - hitBox[2] - 1) << 8));
                        return true;
                    } else {
                        posX = (solid.posX + ((solid.fillAttackBox()[2] - hitBox[0] + 1) << 8));
                        return true;
                    }
                } else if (dirY != 0) {
                    if (dirY > 0) {
                        posY = (solid.posY + ((solid.fillAttackBox()[1] - hitBox[3] - 1) << 8));
                        return true;
                    } else {
                        posY = (solid.posY + ((solid.fillAttackBox()[3] - hitBox[1] + 1) << 8));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
