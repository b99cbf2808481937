/*
 * Runs scripted scenes and builds per-level object data. loadScript puts a fixed table of
 * nine-short blocks for the level code into GameState.script. runScript, called repeatedly, works
 * through that table one group at a time: it executes each new block once and moves on only when
 * every block in the group reports state 99. The commands act on the shared GameState actors, on
 * the camera through Physics, on story text through TextLayout, and on music and events through
 * GameScreen and the MIDlet. reset opens the level's map file and then rebuilds
 * GameState.spriteList from six fixed object records plus the level's own records, setting
 * objectBase, which mode-2 block indices add to reach the level's actors.
 */
package main;

import unnamed.DataFile;
import unnamed.DialogBox;
import unnamed.Font;
import unnamed.TextLayout;

/// The virtual machine class for in-game script logic

public final class ScriptRunner {

    /// The music player started and stopped by the script
    private static DialogBox musicPlayer = new DialogBox();

    private static int pending = 0;

    private static boolean paused = false;

    /// Number of fixed object records that come before the level's own objects
    static int objectBase = 0;

    /// Read game level script scene
    ///
    /// Each block: [0] command, [1..5] arguments, [6] number of blocks in the group
    /// (read from the group's first block), [7] state (0 new, 1 running, 99 done),
    /// [8] actor index mode (1 absolute, 2 relative to objectBase)
    public static void loadScript(int levelId) {
        // Only level codes 101, 905 and 9051 have scripts. In each table the first row starts a
        // group, and its column 6 gives the size of that group.
        switch (levelId) {
            // Each listed case builds a new array, so loading the same level again starts every
            // block back at state 0.
            case 101:
                // The group sizes must add up to exactly the row count. Here that is 32 rows:
                // groups of 7, 3, 3, 3, 3 and 3, then four single rows, a group of 5 and a last
                // single row. A size of 0 at a group start would leave scriptPos where it is on
                // every call.
                GameState.script = new short[][] {
                        {15, 0, 36, 271, 1, 1, 7, 0, 1},
                        {6, 0, 0, 0, 0, 0, 0, 0, 1},
                        {9, 0, 1, 0, 0, 0, 0, 0, 1},
                        {6, 0, 0, 0, 0, 0, 0, 0, 2},
                        {30, 0, 0, 0, 0, 0, 0, 0, 0},
                        {10, 10, 0, 0, 0, 0, 0, 0, 2},
                        {5, 0, 0, 0, 0, 0, 0, 0, 0},
                        {35, 7, 70, 271, 240, 0, 3, 0, 2},
                        {35, 8, 120, 271, 240, 0, 0, 0, 2},
                        {35, 9, 100, 271, 240, 0, 0, 0, 2},
                        {10, 7, 1, 0, 0, 0, 3, 0, 2},
                        {10, 8, 1, 0, 0, 0, 0, 0, 2},
                        {10, 9, 1, 0, 0, 0, 0, 0, 2},
                        {6, 7, 1, 0, 0, 0, 3, 0, 2},
                        {6, 8, 1, 0, 0, 0, 0, 0, 2},
                        {6, 9, 1, 0, 0, 0, 0, 0, 2},
                        {6, 7, 1, 0, 0, 0, 3, 0, 2},
                        {6, 8, 1, 0, 0, 0, 0, 0, 2},
                        {6, 9, 1, 0, 0, 0, 0, 0, 2},
                        {6, 7, 0, 0, 0, 0, 3, 0, 2},
                        {6, 8, 0, 0, 0, 0, 0, 0, 2},
                        {6, 9, 0, 0, 0, 0, 0, 0, 2},
                        {5, 2, 0, 0, 0, 0, 1, 0, 0},
                        {5, 5, 13, 0, 0, 0, 1, 0, 0},
                        {5, 21, 0, 0, 0, 0, 1, 0, 0},
                        {12, 0, 0, 0, 0, 0, 1, 0, 0},
                        {10, 7, 0, 0, 0, 0, 5, 0, 2},
                        {10, 8, 0, 0, 0, 0, 0, 0, 2},
                        {10, 9, 0, 0, 0, 0, 0, 0, 2},
                        {10, 0, 0, 0, 0, 0, 0, 0, 2},
                        {31, 0, 0, 0, 0, 0, 0, 0, 0},
                        {5, 0, 13, 0, 0, 0, 1, 0, 0},
                };
                break;

            case 905:
                // The second block here has 4 in column 6, but runScript reads the size only from
                // the block at scriptPos, so that value is never used. The groups are 5, 1, 1, 3,
                // 1, 1, 1 and 4 rows long, 17 rows in all.
                GameState.script = new short[][] {
                        {15, 0, 36, 352, 1, 1, 5, 0, 1},
                        {6, 0, 0, 0, 0, 0, 4, 0, 1},
                        {9, 0, 1, 0, 0, 0, 0, 0, 1},
                        {6, 0, 0, 0, 0, 0, 0, 0, 2},
                        {10, 10, 0, 0, 0, 0, 0, 0, 2},
                        {5, 9, 0, 0, 0, 0, 1, 0, 0},
                        {21, 291, 352, 0, 0, 0, 1, 0, 0},
                        {10, 7, 1, 0, 0, 0, 3, 0, 2},
                        {10, 8, 1, 0, 0, 0, 0, 0, 2},
                        {10, 9, 1, 0, 0, 0, 0, 0, 2},
                        {5, 10, 0, 0, 0, 0, 1, 0, 0},
                        {22, 0, 0, 0, 0, 0, 1, 0, 0},
                        {5, 11, 0, 0, 0, 0, 1, 0, 0},
                        {30, 0, 0, 0, 0, 0, 4, 0, 0},
                        {10, 7, 0, 0, 0, 0, 0, 0, 2},
                        {10, 8, 0, 0, 0, 0, 0, 0, 2},
                        {10, 9, 0, 0, 0, 0, 0, 0, 2},
                };
                break;

            case 9051:
                // The groups here are 4 and 3 rows, then eight single rows, then 2 rows and three
                // more single rows, 20 rows in all. The last block shows story text 1 and sets
                // nextScreen to 5.
                GameState.script = new short[][] {
                        {29, 0, 1, 0, 1, 0, 4, 0, 1},
                        {9, 0, 1, 0, 0, 0, 0, 0, 1},
                        {15, 0, -1, 351, 0, 0, 0, 0, 1},
                        {10, 10, 0, 0, 0, 0, 0, 0, 2},
                        {10, 7, 1, 0, 0, 0, 3, 0, 2},
                        {10, 8, 1, 0, 0, 0, 0, 0, 2},
                        {10, 9, 1, 0, 0, 0, 0, 0, 2},
                        {7, 0, 0, 8, -30, 0, 1, 0, 1},
                        {5, 12, 0, 0, 0, 0, 1, 0, 0},
                        {6, 0, 1, 0, 0, 0, 1, 0, 1},
                        {6, 0, 0, 0, 0, 0, 1, 0, 1},
                        {5, 13, 0, 0, 0, 0, 1, 0, 0},
                        {29, 7, 0, 4, 0, 0, 1, 0, 2},
                        {6, 7, 0, 0, 0, 0, 1, 0, 2},
                        {5, 14, 0, 0, 0, 0, 1, 0, 0},
                        {9, 8, 1, 0, 0, 0, 2, 0, 2},
                        {6, 8, 1, 0, 0, 0, 0, 0, 2},
                        {10, 8, 0, 0, 0, 0, 1, 0, 2},
                        {5, 15, 0, 0, 0, 0, 1, 0, 0},
                        {1, 1, 5, 0, 0, 0, 1, 0, 0},
                };
                break;

            default:
                GameState.script = null;
                break;
        }
        // For an unlisted level the script becomes null and stops; scriptPos keeps its value.
        GameState.scriptRunning = false;
        if (GameState.script == null) return;
        // runScript indexes script[scriptPos] with no bounds check, so the position must restart
        // at 0 whenever a new table is installed.
        GameState.scriptPos = 0;
        GameState.scriptRunning = true;
    }

    /// Loads the level's tile map and object table
    public static void reset() {
        // The map file is opened first and the object table is built second. loadObjectTable reads
        // GameState.levelId itself, so both steps use the same level because reset passes that
        // same field here.
        loadMapData(GameState.levelId);
        loadObjectTable();
    }

    /// Runs once a frame after the actors; nothing is queued between frames, so it is empty
    public static void tick() {
    }

    /// Main script execution loop
    public static void runScript() {
        // Nothing to do while no script is running
        if (!GameState.scriptRunning) return;

        // The first block of the current group holds the number of blocks in the group
        short blocksInGroup = GameState.script[GameState.scriptPos][6];

        // groupDone starts true and is cleared by any block whose state is below 99 after the
        // switch. That includes blocks already left at state 1 by an earlier call.
        boolean groupDone = true;
        // The loop covers rows scriptPos to scriptPos + blocksInGroup - 1. For level 905 at
        // scriptPos 7 with a size of 3, one call runs rows 7, 8 and 9, so every block of a group
        // starts in the same call, in table order.
        for (int i = GameState.scriptPos; i < GameState.scriptPos + blocksInGroup; i++) {
            // Only blocks that have not been started yet (state 0) are executed
            if (GameState.script[i][7] == 0) {
                // Commands 18 and 32 have no case, so like any number above 36 they reach the
                // default branch.
                int cmd = GameState.script[i][0];

                switch (cmd) {
                    case 1: // Show story text
                        // Argument 1 indexes GameData.storyTexts. showMessage wraps the text into
                        // TextLayout.storyLines and sets game state 16.
                        showMessage(GameData.storyTexts[GameState.script[i][1]]);
                        // Argument 2 goes to nextScreen after the message has been laid out.
                        GameState.nextScreen = GameState.script[i][2];
                        GameState.script[i][7] = 99;
                        break;

                    case 2: // Go to level
                        // A negative argument calls exitGame. Otherwise loadLevel stores the code,
                        // saves and sets state 2. The current script table is not replaced here
                        // and keeps running.
                        loadLevel(GameState.script[i][1]);
                        GameState.script[i][7] = 99;
                        break;

                    case 3: // Play music
                        // Argument 1 indexes GameData.musicTracks, an argument 2 of 0 passes true
                        // for loop, and argument 3 is passed as the count.
                        playMusic(GameData.musicTracks[GameState.script[i][1]], GameState.script[i][2] == 0, GameState.script[i][3]);
                        GameState.script[i][7] = 99;
                        break;

                    case 4: // Stop music
                        // This stops the static DialogBox player, whereas command 25 stops music
                        // through cMIDlet.instance.
                        stopMusic();
                        GameState.script[i][7] = 99;
                        break;

                    case 5: // Start event
                        // Arguments 1 and 2 go to GameScreen.startEvent unchanged. In level 101
                        // the block {5, 5, 13, ...} passes 5 and 13.
                        GameScreen.startEvent(GameState.script[i][1], GameState.script[i][2]);
                        GameState.script[i][7] = 99;
                        break;

                    case 6: // Set animation
                        // The animation holds its last frame when argument 3 is 0. If the actor is null or
                        // flags[3] is false, nothing changes, but the block still moves to state
                        // 1.
                        int idx = resolveIndex(i);
                        // In level 101 the block {6, 7, 1, 0, ...} with mode 2 resolves to actor 6
                        // + 7 = 13 and sets animation state 1. Its argument 3 is 0, so a held last
                        // frame is requested.
                        setObjectState(idx, GameState.script[i][2], GameState.script[i][3] == 0, i);
                        GameState.script[i][7] = 1;
                        break;

                    case 7: // Horizontal movement, optionally relative to another actor
                        // The test adds objectBase to argument 3. Once objectBase is 6, any
                        // argument 3 of -5 or more passes: 8 reads actors[13], and 0 reads
                        // actors[5].
                        if (GameState.script[i][3] + objectBase > 0) {
                            // Positions are kept in 1/256 units, so >> 8 yields whole pixels, and
                            // the reference actor is argument 3 + objectBase - 1. In level 9051
                            // the block {7, 0, 0, 8, -30, ...} reads actors[13]; if that actor's x
                            // is 200, the target becomes 170.
                            int lx = (GameState.actors[GameState.script[i][3] + objectBase - 1].posX) >> 8;
                            // The computed target overwrites argument 2 in the block itself, so
                            // after this call the table holds the derived value, not the one it
                            // was built with.
                            GameState.script[i][2] = (short)(lx + GameState.script[i][4]);
                        }
                        // Argument 1 is used directly as the actor index, so the mode column of a
                        // command 7 block is never applied.
                        short actor7 = GameState.script[i][1];
                        short targetX = GameState.script[i][2];
                        if (GameState.actors[actor7] != null && GameState.actors[actor7].flags[3]) {
                            GameState.scriptRunning = true;
                            GameState.actors[actor7].targetX = targetX;
                            // scriptEntry records the block that drives this actor. setObjectState
                            // below writes the same i to it again.
                            GameState.actors[actor7].scriptEntry = i;
                            // Both directions select animation state 1, facing the target. An
                            // actor already at targetX still gets its target and scriptEntry, but
                            // no new animation.
                            if (GameState.actors[actor7].posX >> 8 < targetX) {
                                GameState.actors[actor7].flipDirection(true);
                                setObjectState(actor7, 1, false, i);
                            } else if (GameState.actors[actor7].posX >> 8 > targetX) {
                                GameState.actors[actor7].flipDirection(false);
                                setObjectState(actor7, 1, false, i);
                            }
                        }
                        GameState.script[i][7] = 1;
                        break;

                    case 8: // Vertical movement
                        // Unlike command 7, the actor comes from resolveIndex, and the target y in
                        // argument 2 is used as it stands, with no reference actor.
                        int idx8 = resolveIndex(i);
                        short targetY = GameState.script[i][2];
                        if (GameState.actors[idx8] != null && GameState.actors[idx8].flags[3]) {
                            GameState.scriptRunning = true;
                            GameState.actors[idx8].targetY = targetY;
                            GameState.actors[idx8].scriptEntry = i;
                            // A y smaller than the target selects state 5 and a larger one selects
                            // state 4. An equal y only sets targetY and scriptEntry.
                            if (GameState.actors[idx8].posY >> 8 < targetY) {
                                setObjectState(idx8, 5, false, i);
                            } else if (GameState.actors[idx8].posY >> 8 > targetY) {
                                setObjectState(idx8, 4, false, i);
                            }
                        }
                        GameState.script[i][7] = 1;
                        break;

                    case 9: // Direction
                        int idx9 = resolveIndex(i);
                        // Only an argument 2 of exactly 1 passes true to flipDirection. Any other
                        // value, including 2, passes false.
                        boolean flip9 = GameState.script[i][2] == 1;
                        if (GameState.actors[idx9] != null && GameState.actors[idx9].flags[3]) {
                            // The facing changes only while flags[3] is set, the same flag that
                            // commands 6, 7 and 8 require.
                            GameState.actors[idx9].flipDirection(flip9);
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 10: // Set flag 3 of the actor
                        int idx10 = resolveIndex(i);
                        // An argument 2 of 1 sets the flag and any other value clears it. Commands
                        // 6, 7, 8 and 9 act on an actor only while this flag is true.
                        boolean flag10 = GameState.script[i][2] == 1;
                        if (GameState.actors[idx10] != null) {
                            // In level 101 the group {10, 7, 1, ...} to {10, 9, 1, ...} sets the
                            // flag on actors 13 to 15, and the command 6 groups that follow then
                            // animate them. The later {10, 7, 0, ...} rows clear it again.
                            GameState.actors[idx10].flags[3] = flag10;
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 11: // Clear flags 2 and 3 of the actor
                        int idx11 = resolveIndex(i);
                        if (GameState.actors[idx11] != null) {
                            // With flag 2 cleared, command 33 no longer moves the actor. With flag
                            // 3 cleared, commands 6 to 9 leave it alone.
                            GameState.actors[idx11].flags[2] = false;
                            GameState.actors[idx11].flags[3] = false;
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 12:
                        // Only the prompt flag is set, and the block finishes at once, so the
                        // group can advance on the next call without waiting for the prompt.
                        GameScreen.choicePromptOpen = true;
                        GameState.script[i][7] = 99;
                        break;

                    case 13:
                        short midi = GameState.script[i][1];
                        // Argument 1 is passed to the MIDlet's playMusic as it stands, and the
                        // game state becomes 4 in the same step.
                        cMIDlet.instance.playMusic(midi);
                        GameState.state = 4;
                        GameState.script[i][7] = 99;
                        break;

                    case 14: // Switch game state
                        // Level code 100 is raised to 101 before the state changes. Every other
                        // code is left as it is.
                        if (GameState.levelId == 100) GameState.levelId++;
                        // Switching to state 5 also clears inGame.
                        if (GameState.script[i][1] == 5) {
                            GameScreen.inGame = false;
                        }
                        // Argument 1 becomes GameState.state directly, after the inGame check
                        // above has used the same value.
                        GameState.state = GameState.script[i][1];
                        GameState.script[i][7] = 99;
                        break;

                    case 15: // Place actor (negative coordinates are left unchanged)
                        int idx15 = resolveIndex(i);
                        short nx = GameState.script[i][2];
                        short ny = GameState.script[i][3];
                        if (GameState.actors[idx15] != null) {
                            // Block coordinates are whole pixels and are shifted left 8 into the
                            // actor's position. In level 9051 the block {15, 0, -1, 351, ...}
                            // keeps x and sets y to 351 << 8 = 89856.
                            if (nx >= 0) GameState.actors[idx15].posX = nx << 8;
                            if (ny >= 0) GameState.actors[idx15].posY = ny << 8;
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 16:
                        // Only GameState.waitFlag is set here; the block is marked done in the
                        // same step and does not hold back its group.
                        GameState.waitFlag = true;
                        GameState.script[i][7] = 99;
                        break;

                    case 17:
                        // Commands 17, 19 and 20 do nothing but finish, so a group that contains
                        // them can still complete.
                        GameState.script[i][7] = 99;
                        break;

                    case 19:
                        GameState.script[i][7] = 99;
                        break;

                    case 20:
                        GameState.script[i][7] = 99;
                        break;

                    case 21:
                        // Arguments 1 and 2 are passed as the transition centre, and an argument 3
                        // of 0 sets smooth. Level 905 uses {21, 291, 352, 0, ...}, so smooth is
                        // true.
                        int centreX = GameState.script[i][1];
                        int centreY = GameState.script[i][2];
                        boolean smooth = GameState.script[i][3] == 0;
                        Physics.startTransition(centreX, centreY, smooth);
                        // While GameState.cameraPanning is true the state stays 0, so startTransition is
                        // called again on every call until cameraPanning clears.
                        if (!GameState.cameraPanning) GameState.script[i][7] = 99;
                        break;

                    case 22:
                        Physics.finishTransition();
                        // As with command 21, finishTransition repeats on every call while
                        // GameState.cameraPanning is true.
                        if (!GameState.cameraPanning) GameState.script[i][7] = 99;
                        break;

                    case 23: // Wait until the transition of the given layer is done
                        int layer = GameState.script[i][1];
                        // The block can stay at state 0 across calls. The layer check then runs
                        // again on each call, and the whole group waits until it returns true.
                        if (Physics.isTransitionDone(layer)) {
                            GameState.script[i][7] = 99;
                        }
                        break;

                    case 24: // Wait until the wait is over
                        // This uses the same polling pattern as command 23, but with no argument.
                        if (Physics.isWaitOver()) {
                            GameState.script[i][7] = 99;
                        }
                        break;

                    case 25:
                        // Music is stopped through cMIDlet.instance, the same object command 13
                        // starts it with. Command 4 stops the DialogBox player instead.
                        cMIDlet.instance.stopMusic();
                        GameState.script[i][7] = 99;
                        break;

                    case 26:
                        // Commands 26 and 27 only mark the block done.
                        GameState.script[i][7] = 99;
                        break;

                    case 27:
                        GameState.script[i][7] = 99;
                        break;

                    case 28:
                        // Arguments 1 and 2 go to Physics.setView unchanged.
                        Physics.setView(GameState.script[i][1], GameState.script[i][2]);
                        GameState.script[i][7] = 99;
                        break;

                    case 29: // Change actor kind
                        int idx29 = resolveIndex(i);
                        short state29 = GameState.script[i][2];
                        short kind29 = GameState.script[i][3];
                        if (GameState.actors[idx29] != null) {
                            // Argument 3 is passed to changeKind first and argument 2 second. In
                            // level 9051 the block {29, 7, 0, 4, ...} with mode 2 gives actor 13
                            // kind 4 and state 0.
                            GameState.actors[idx29].changeKind(kind29, state29);
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 30:
                        // Both camera coordinates are passed to Physics.setCamera as -1. Level 101
                        // uses this inside its first group, and level 905 uses it to open its last
                        // group of four.
                        Physics.setCamera(-1, -1);
                        GameState.script[i][7] = 99;
                        break;

                    case 31:
                        // In level 101 this refresh ends the group of five, after the earlier rows
                        // of that group, run in the same call, have cleared flag 3 on actors 13,
                        // 14, 15 and 6.
                        Physics.refreshCamera();
                        GameState.script[i][7] = 99;
                        break;

                    case 33: // Copy position and facing of another actor
                        int idx33 = resolveIndex(i);
                        short mode33 = GameState.script[i][5];
                        short source33 = GameState.script[i][3];
                        short anim33 = GameState.script[i][4];
                        // An argument 5 of 0 treats argument 3 as an absolute source index, and
                        // any other value adds objectBase. The target actor still goes through
                        // resolveIndex using column 8.
                        int base33 = (mode33 == 0) ? 0 : objectBase;
                        // The copy requires flag 2 on the target actor, not the flag 3 that
                        // commands 6 to 9 require.
                        if (GameState.actors[idx33] != null && GameState.actors[idx33].flags[2]) {
                            GameState.actors[idx33].posX = GameState.actors[source33 + base33].posX;
                            GameState.actors[idx33].posY = GameState.actors[source33 + base33].posY;
                            // Argument 4 is the animation state, passed with the same second value
                            // of 1 that setObjectState uses.
                            GameState.actors[idx33].setState(anim33, 1);
                            // The source actor's flags[0] is passed straight to flipDirection for
                            // the target.
                            GameState.actors[idx33].flipDirection(GameState.actors[source33 + base33].flags[0]);
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 34: // Move actor relative to the camera
                        int idx34 = resolveIndex(i);
                        if (GameState.actors[idx34] != null) {
                            // The actor is placed 120 pixels right of camX and 160 below camY,
                            // shifted into 1/256 units. With the camera at 0, 0 that gives x 30720
                            // and y 40960.
                            GameState.actors[idx34].posY = (GameState.camY + 160) << 8;
                            GameState.actors[idx34].posX = (GameState.camX + 120) << 8;
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 35: // Move actor relative to the camera with offset
                        int idx35 = resolveIndex(i);
                        short ox = GameState.script[i][2];
                        short oy = GameState.script[i][3];
                        short x = GameState.script[i][4];
                        short y = GameState.script[i][5];
                        if (GameState.actors[idx35] != null) {
                            // y is the sum of camY, argument 5 and argument 3, and x is the sum of
                            // camX, argument 4 and argument 2. Level 101's {35, 7, 70, 271, 240,
                            // 0, ...} with the camera at 0, 0 puts actor 13 at x 310 and y 271,
                            // stored as 79360 and 69376.
                            GameState.actors[idx35].posY = (GameState.camY + y + oy) << 8;
                            GameState.actors[idx35].posX = (GameState.camX + x + ox) << 8;
                        }
                        GameState.script[i][7] = 99;
                        break;

                    case 36:
                        // This works like command 12 but sets the second prompt flag, and the
                        // block likewise finishes at once.
                        GameScreen.secondChoicePromptOpen = true;
                        GameState.script[i][7] = 99;
                        break;

                    default:
                        // Unknown command
                        System.out.println("Script: err");
                        // The state stays 0, so this block reaches here again on every call,
                        // prints the message each time, and its group never completes.
                        break;
                }
            }

            // Check if this block was completed
            if (GameState.script[i][7] < 99) {
                // State 1 counts as unfinished here. This loop only executes state-0 blocks, so a
                // block left at 1 (commands 6, 7 and 8) is never moved to 99 by this loop. Its
                // index is kept in the actor's scriptEntry.
                groupDone = false;
            }
        }

        // If all blocks in group are done, advance to next group
        if (groupDone) {
            // Groups lie next to each other, so adding the group size lands on the next group's
            // first row, whose column 6 is read on the next call.
            GameState.scriptPos += blocksInGroup;
            // Once the position passes the last row the script stops, but scriptPos stays past the
            // end. The scriptRunning check at the top keeps runScript from indexing with that
            // value.
            if (GameState.scriptPos >= GameState.script.length) {
                GameState.scriptRunning = false;
            }
        }
    }

    /// Show message
    ///
    /// @param message The message
    public static void showMessage(String message) {
        // The line width in characters is 240 divided by Font.charWidth, minus one; a charWidth of
        // 6 gives 40 - 1 = 39.
        TextLayout.storyLines = TextLayout.wrap(message, 240 / Font.charWidth - 1);
        // The state is set only after wrapping, so storyLines is already filled when state 16
        // takes effect.
        GameState.state = 16;
    }

    /// Load level
    ///
    /// @param levelId The level code; negative ends the game
    public static void loadLevel(int levelId) {
        // Any negative code exits the game. Otherwise levelId is assigned before saveGame runs, so
        // the save sees the new level code; the frame counter, DataFile.mapReady and game state 2 are
        // set after it.
        if (levelId < 0) {
            // End the game
            cMIDlet.instance.exitGame();
        }
        else {
            // Change levels
            GameState.levelId = levelId;

            // Save game to the selected slot
            GameScreen.saveGame(GameScreen.selectedSlot);

            GameState.stateTick = 0;
            DataFile.mapReady = true;
            GameState.state = 2;
        }
    }

    /// Play music
    ///
    /// @param track Entry of the music tracks table
    /// @param loop Passed on to the music player
    /// @param count Passed on to the music player
    public static void playMusic(String track, boolean loop, int count) {
        // All play and stop calls go through the one static musicPlayer, which is created when the
        // class loads.
        musicPlayer.show(track, loop, count);
    }

    /// Stop music
    public static void stopMusic() {
        musicPlayer.hide();
    }

    /// Determine the actor index of a script block
    ///
    /// @param offset The block index
    /// @return Block argument 1 for mode 1, objectBase plus argument 1 for mode 2, else 0
    private static int resolveIndex(int offset) {
        // Any mode other than 1 or 2, including 0, leaves the index at 0, so such a block acts on
        // actor 0.
        int index = 0;

        if (GameState.script[offset][8] == 1) {
            index = GameState.script[offset][1];
        } else if (GameState.script[offset][8] == 2) {
            // With the six fixed records, objectBase is 6, so a mode-2 argument of 7 gives index
            // 13.
            index = objectBase + GameState.script[offset][1];
        }

        return index;
    }

    /// Set the animation of an actor
    ///
    /// @param objIndex The actor index
    /// @param type The animation state
    /// @param holdLastFrame If true - hold the last frame when the animation ends
    /// @param actor The script block index stored on the actor
    private static void setObjectState(int objIndex, int type, boolean holdLastFrame, int actor) {
        // The whole body is skipped for a null actor or a cleared flags[3]; in that case state,
        // hold flag and scriptEntry all stay as they were.
        if (GameState.actors[objIndex] != null && GameState.actors[objIndex].flags[3]) {
            GameState.actors[objIndex].setState(type, 1);
            // This only ever sets holdLastFrame to true. A false argument leaves an earlier true in place.
            if (holdLastFrame == true) {
                // Hold the last frame
                GameState.actors[objIndex].holdLastFrame = true;
            }
            // scriptEntry is written last, so it holds the block index passed in as actor, even
            // when the caller set it just before.
            GameState.actors[objIndex].scriptEntry = actor;
        }
    }

    /// Build the object table of the current level (11 values per object)
    public static void loadObjectTable() {
        // Six records of 11 shorts, 66 values in all, are copied to the front of spriteList for
        // every level.
        short[] levelObjects = new short[] {
                0, 0, 12, 0, 0, 0, 0, 40, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                22, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
                4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0
        };

        // Each record is 11 shorts, so objectBase = 66 / 11 = 6. The level's records follow these
        // six in spriteList, which is the offset that mode-2 script indices add.
        objectBase = levelObjects.length / 11;

        short[] extraData = null;

        // Integer division groups level codes by hundreds: 101 gives 1, and 801 gives 8, which
        // shares the branch of 2. A code with no match, either in this switch or in an inner one,
        // leaves extraData null, so spriteList holds only the six fixed records.
        switch (GameState.levelId / 100) {
            // Codes 100 to 103 have tables here. Any other code from 104 to 199 leaves extraData
            // null.
            case 1:
                switch (GameState.levelId) {
                    case 100:
                        // Each row is one record of 11 shorts. Level 100 adds six records, so
                        // spriteList ends up with twelve.
                        extraData = new short[] {
                                74, 0, 4, 0, 0, 0, 0, 204, 271, 0, 0,
                                75, 0, 4, 0, 0, 0, 0, 204, 271, 0, 0,
                                73, 0, 4, 0, 0, 0, 0, 120, 160, 0, 0,
                                76, 0, 4, 0, 0, 0, 0, 120, 160, 0, 0,
                                77, 0, 4, 0, 0, 0, 0, 120, 160, 0, 0,
                                78, 0, 4, 0, 0, 0, 0, 120, 160, 0, 0
                        };
                        break;

                    case 101:
                        // Level 101 adds 13 records, so spriteList holds 19 records, or 209
                        // shorts.
                        extraData = new short[] {
                                47, 0, 12, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                47, 0, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                45, 1, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                45, 1, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                24, 1, 20, 0, 0, 0, 0, 204, 271, 0, 0,
                                44, 0, 13, 0, 0, 0, 0, 36, 271, 0, 0,
                                25, 0, 12, 102, 0, 0, 0, 473, 271, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 419, 240, 0, 0
                        };
                        break;

                    case 102:
                        extraData = new short[] {
                                45, 0, 12, 0, 0, 0, 0, 1033, 304, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 793, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 633, 304, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 553, 304, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 425, 160, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 329, 80, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 217, 304, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 121, 240, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 185, 240, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 1067, 98, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 15, 304, 0, 0,
                                25, 0, 12, 201, 0, 0, 0, 1124, 128, 0, 0
                        };
                        break;

                    case 103:
                        extraData = new short[] {
                                25, 0, 28, 201, 0, 0, 0, 398, 304, 0, 0,
                                43, 0, 28, 0, 0, 0, 0, 330, 272, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 56, 304, 0, 0
                        };
                        break;
                }
                break;

            case 2:
            // Case 8 shares this inner switch, which matches only 201 and 801, so other 2xx and
            // 8xx codes get no extra records.
            case 8:
                switch (GameState.levelId) {
                    case 201:
                        extraData = new short[] {
                                19, 0, 13, 0, 0, 0, 0, 90, 333, 0, 0,
                                20, 0, 13, 0, 0, 0, 0, 160, 333, 0, 0,
                                44, 0, 13, 0, 0, 0, 0, 17, 333, 0, 0,
                                43, 0, 12, 1, 0, 0, 0, 276, 297, 0, 0,
                                25, 0, 12, 301, 0, 0, 0, 316, 297, 0, 0
                        };
                        break;

                    case 801:
                        extraData = new short[] {
                                19, 0, 13, 0, 0, 0, 0, 90, 333, 0, 0,
                                20, 0, 13, 0, 0, 0, 0, 419, 271, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 573, 261, 0, 0,
                                25, 0, 12, 901, 0, 0, 0, 653, 261, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 13, 333, 0, 0
                        };
                        break;
                }
                break;

            case 3:
                switch (GameState.levelId) {
                    // Records stay in the order written. That order, after the six fixed records,
                    // is the order they take in spriteList.
                    case 301:
                        extraData = new short[] {
                                42, 0, 12, 0, 0, 0, 0, 2315, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2379, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2443, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2491, 125, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2555, 125, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2619, 125, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2683, 125, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2699, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2763, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2827, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2891, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2955, 205, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2475, 205, 0, 0,
                                41, 2, 12, 0, 0, 0, 0, 2044, 272, 0, 0,
                                41, 0, 12, 0, 0, 0, 0, 2040, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 220, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 812, 224, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1116, 48, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 364, 208, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1340, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1436, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1564, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1660, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1884, 96, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 2156, 224, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 2428, 112, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 2588, 176, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 2844, 128, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 2988, 144, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3244, 272, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3516, 192, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3452, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 316, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 460, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 620, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 892, 224, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 1052, 96, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 2252, 272, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 3554, 64, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 16, 272, 0, 0,
                                25, 0, 12, 302, 0, 0, 0, 3602, 96, 0, 0
                        };
                        break;

                    case 302:
                        extraData = new short[] {
                                42, 0, 12, 0, 0, 0, 0, 633, 1376, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 585, 1376, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 585, 1280, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 521, 1280, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 537, 192, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 377, 256, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 313, 256, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 57, 544, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 73, 848, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 73, 944, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 601, 1648, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 185, 352, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 137, 656, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 377, 784, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 521, 848, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 665, 848, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 201, 848, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 185, 1072, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 329, 1072, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 505, 1072, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 665, 1600, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 281, 1696, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 658, 112, 0, 0,
                                21, 0, 12, 1, 0, 0, 0, 585, 512, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 16, 1584, 0, 0,
                                25, 0, 12, 303, 0, 0, 0, 722, 144, 0, 0
                        };
                        break;

                    case 303:
                        extraData = new short[] {
                                30, 0, 28, 0, 0, 0, 0, 295, 1486, 0, 0,
                                30, 0, 28, 0, 0, 0, 0, 247, 1486, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 167, 1774, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 231, 1774, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 247, 1662, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 295, 1662, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 134, 320, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 262, 320, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 118, 752, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 134, 1168, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 262, 1168, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 294, 1344, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 182, 1344, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 167, 190, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 247, 190, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 342, 752, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 342, 960, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 166, 960, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 118, 1504, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 118, 1600, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 118, 1712, 0, 0,
                                43, 0, 12, 304, 0, 0, 0, 355, 1762, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 18, 127, 0, 0,
                                25, 0, 12, 304, 0, 0, 0, 403, 1792, 0, 0
                        };
                        break;

                    case 304:
                        // Most records end in two zeros. The two rows starting with 30 fill the
                        // last two values as well, and all eleven values of each record are copied
                        // unchanged.
                        extraData = new short[] {
                                42, 0, 12, 0, 0, 0, 0, 412, 157, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 476, 157, 0, 0,
                                41, 2, 12, 0, 0, 0, 0, 811, 354, 0, 0,
                                41, 0, 12, 0, 0, 0, 0, 807, 352, 0, 0,
                                30, 1, 28, 1, 0, 0, 0, 1550, 290, 1518, 2318,
                                30, 2, 28, 0, 0, 0, 0, 2766, 366, 240, 386,
                                42, 0, 12, 0, 0, 0, 0, 2475, 290, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2539, 290, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 2603, 290, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 283, 176, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 716, 352, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 780, 352, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 1068, 304, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 3276, 240, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 3452, 176, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 206, 176, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 524, 77, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1132, 240, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1212, 304, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1324, 304, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1436, 304, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3004, 352, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3180, 352, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3612, 128, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3788, 176, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3900, 160, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 3964, 192, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 4034, 331, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 15, 176, 0, 0,
                                25, 0, 12, 305, 0, 0, 0, 4086, 352, 0, 0
                        };
                        break;

                    case 305:
                        extraData = new short[] {
                                45, 0, 12, 0, 0, 0, 0, 248, 1072, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 312, 928, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 216, 928, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 72, 752, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 360, 576, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 232, 480, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 205, 272, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 589, 176, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 1117, 224, 0, 0,
                                45, 0, 12, 0, 0, 0, 0, 1661, 112, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 280, 432, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 56, 368, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 104, 1072, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 141, 224, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 365, 336, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1069, 224, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1261, 128, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1453, 112, 0, 0,
                                48, 0, 12, 0, 0, 0, 0, 1549, 112, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 224, 847, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 288, 847, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 176, 399, 0, 0,
                                42, 0, 12, 0, 0, 0, 0, 240, 399, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 16, 1344, 0, 0,
                                25, 0, 12, 306, 0, 0, 0, 461, 141, 0, 0,
                                43, 0, 12, 0, 0, 0, 0, 829, 128, 0, 0,
                                43, 0, 44, 0, 0, 0, 0, 396, 120, 0, 0
                        };
                        break;

                    case 306:
                        extraData = new short[] {
                                49, 0, 12, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                49, 0, 20, 0, 0, 0, 0, 419, 200, 0, 0,
                                43, 0, 20, 0, 0, 0, 0, 419, 240, 0, 0,
                                25, 0, 20, 401, 0, 0, 0, 483, 272, 0, 0,
                                44, 0, 29, 0, 0, 0, 0, 19, 272, 0, 0
                        };
                        break;
                }
                break;

            case 4:
                // Codes 400 to 499 take their records from SpriteTables instead of an inline
                // array, with 1 as the argument. Codes 500 to 599 match no case and get only the
                // fixed records.
                extraData = SpriteTables.getSeriesOne(1);
                break;

            case 6:
                extraData = SpriteTables.getSeriesTwo(1);
                break;

            case 7:
                extraData = SpriteTables.getSeriesThree(1);
                break;

            case 9:
                // Codes 900 to 999 use series four. Level 9051 gives 90, which matches no case, so
                // it gets only the fixed records.
                extraData = SpriteTables.getSeriesFour(1);
                break;
        }

        // extraLen stays 0 when no table was chosen, which skips the second copy below.
        int extraLen = 0;
        if (extraData != null) {
            extraLen = extraData.length;
        }

        // spriteList is rebuilt on every call, with the fixed records first and the level's records
        // after them.
        GameState.spriteList = new short[levelObjects.length + extraLen];
        // The fixed records go to offset 0, and the level's records start right after them at
        // offset 66.
        System.arraycopy(levelObjects, 0, GameState.spriteList, 0, levelObjects.length);
        if (extraLen > 0) {
            System.arraycopy(extraData, 0, GameState.spriteList, levelObjects.length, extraLen);
        }

        // Physics receives the length in shorts, not in records; for level 101 that is 209.
        Physics.setObjectCount(GameState.spriteList.length);
        // initPhysics runs only after the count is set and spriteList is completely filled.
        Physics.initPhysics();
    }

    /// Load the map data file of a level
    ///
    /// @param levelId The level code
    public static void loadMapData(int levelId) {
        // The path is built from the level code, so level 101 opens /m_date/p101.DAT.
        DataFile.open("/m_date/p" + levelId + ".DAT");

        // Reset the camera to the top left corner
        GameState.camX = 0;
        // The camera is zeroed before refreshCamera so that the redraw starts from the top left
        // corner.
        GameState.camY = 0;

        Physics.refreshCamera();
    }

} //class
