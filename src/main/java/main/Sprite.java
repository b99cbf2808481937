package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One animation set, read from /anim/N.anim. The file holds, as shorts: the region count and
 * four shorts a region (x, y, w, h in the kind's image); the frame count and, for each frame, its
 * part count, four shorts a part (region, transform, x offset, y offset) and eight box shorts (hit
 * box then attack box: left, top, right, bottom); the state count and, for each state, its length,
 * a (frame, duration) pair per step, and its four speeds (velX, velY, stepX, stepY).
 */
public final class Sprite {
    int kind;
    Image image;
    /** Per-frame images a device may cache; dropped with the level images. */
    Image[] frames;
    int[] regions;
    short[][] frameParts;
    short[] frameBoxes;
    int[] animLengths;
    short[][] animFrames;
    short[] stateSpeeds;

    public final void load(DataInputStream in, int kind) throws IOException {
        this.kind = kind;
        regions = new int[in.readShort() * 4];
        for (int i = 0; i < regions.length; ++i) {
            regions[i] = in.readShort();
        }
        int frameCount = in.readShort();
        frameParts = new short[frameCount][];
        frameBoxes = new short[frameCount * 8];
        for (int f = 0; f < frameCount; ++f) {
            frameParts[f] = readShorts(in, in.readShort() * 4);
            for (int i = 0; i < 8; ++i) {
                frameBoxes[f * 8 + i] = in.readShort();
            }
        }
        int stateCount = in.readShort();
        animLengths = new int[stateCount];
        animFrames = new short[stateCount][];
        stateSpeeds = new short[stateCount * 4];
        for (int s = 0; s < stateCount; ++s) {
            animLengths[s] = in.readShort();
            animFrames[s] = readShorts(in, animLengths[s] * 2);
            for (int i = 0; i < 4; ++i) {
                stateSpeeds[s * 4 + i] = in.readShort();
            }
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** The frame shown at step index of a state, or -1 out of range. */
    public final int frameAt(int state, int index) {
        if (state < 0 || state >= animLengths.length || index < 0 || index >= animLengths[state]) {
            return -1;
        }
        return animFrames[state][index << 1];
    }

    /** Links the kind's stage image. */
    public final void reset() {
        if (GameScreen.levelImages != null) {
            image = GameScreen.levelImages[kind];
        }
    }
}
