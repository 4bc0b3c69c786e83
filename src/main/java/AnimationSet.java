/*
 * Loads one section of a packed animation resource into tables, then uses those tables to draw
 * frames and step animations. load fills rectangles, frames, step lists and box tables from the
 * stream; everything else only reads them, so load must run first. drawFrame turns a frame index
 * into sprite-sheet blits through MainGameCanvas.drawRotatedPixels. advanceFrame and setAnimation
 * work on a caller-owned int[4] state, and both use frameValue to turn (animation, step) into the
 * frame to show.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Each load reads one section: part rectangles (x, y, width, height in the sheet), frames as
 * 4-byte part records, animations as (frame, ticks) step pairs, then the box and offset tables.
 */
public final class AnimationSet {
    public byte[][] stepData;
    public byte[] stepCounts;
    public byte[][] frameParts;
    public byte[] attackBoxes;
    public byte[] bodyBoxes;
    public byte[] drawOffsets;
    public short[] partRects;
    public short[] sectionOffsets = new short[]{0, 725, 1867, 3080};

    public final void load(DataInputStream stream, int section) throws Exception {
        // Offsets are counted from where the stream starts, so the stream must be fresh; for
        // example, section 3 skips 3080 bytes.
        stream.skipBytes(this.sectionOffsets[section]);
        int partCount = stream.readUnsignedShort();
        this.partRects = new short[partCount * 4];
        for (int i = 0; i < partCount; ++i) {
            // Masking with 255 keeps sheet coordinates unsigned, in 0..255.
            this.partRects[4 * i] = (short)(stream.readByte() & 255);
            this.partRects[4 * i + 1] = (short)(stream.readByte() & 255);
            this.partRects[4 * i + 2] = (short)(stream.readByte() & 255);
            this.partRects[4 * i + 3] = (short)(stream.readByte() & 255);
        }
        int frameCount = stream.readUnsignedShort();
        this.frameParts = new byte[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            int parts = stream.readUnsignedByte();
            // Each part record is 4 bytes: rectangle index, flip flags, signed x offset, signed y
            // offset. drawFrame reads them in this layout.
            this.frameParts[i] = new byte[parts * 4];
            stream.readFully(this.frameParts[i], 0, parts * 4);
        }
        int animationCount = stream.readUnsignedShort();
        this.stepCounts = new byte[animationCount];
        this.stepData = new byte[animationCount][];
        for (int i = 0; i < animationCount; ++i) {
            int steps = stream.readUnsignedByte();
            this.stepCounts[i] = (byte)steps;
            // Steps are stored as byte pairs: the even byte is the frame index and the odd byte is
            // how many ticks the step lasts.
            this.stepData[i] = new byte[steps * 2];
            stream.readFully(this.stepData[i], 0, steps * 2);
        }
        this.attackBoxes = new byte[16];
        this.bodyBoxes = new byte[16];
        this.drawOffsets = new byte[8];
        for (int i = 0; i < 16; ++i) {
            this.attackBoxes[i] = stream.readByte();
        }
        for (int i = 0; i < 16; ++i) {
            this.bodyBoxes[i] = stream.readByte();
        }
        for (int i = 0; i < 8; ++i) {
            this.drawOffsets[i] = stream.readByte();
        }
        // load closes the stream, so each call needs its own newly opened stream.
        stream.close();
    }

    /**
     * Returns -1 when either index is out of range, so a -1 start animation (as in the initial
     * state arrays) gives frame -1 rather than throwing.
     */
    public final int frameValue(int animation, int step) {
        if (animation < 0 || animation >= this.stepCounts.length) {
            return -1;
        }
        if (step < 0 || step >= this.stepCounts[animation]) {
            return -1;
        }
        return this.stepData[animation][step << 1] & 255;
    }

    public final void drawFrame(Graphics graphics, short[] pixels, int x, int y, int frame) {
        byte[] parts = this.frameParts[frame];
        int offset = 0;
        while (offset < parts.length) {
            // The part's rectangle index times 4 is its first slot in partRects.
            int rect = (parts[offset] & 255) << 2;
            int flags = parts[offset + 1] & 255;
            short srcX = this.partRects[rect];
            short srcY = this.partRects[rect + 1];
            short width = this.partRects[rect + 2];
            short height = this.partRects[rect + 3];
            boolean flipH = (flags & 1) != 0;
            boolean flipV = (flags & 2) != 0;
            int partX = x + parts[offset + 2];
            int partY = y + parts[offset + 3];
            // A flipped part is shifted left or up by its own size, so it mirrors around its
            // anchor point instead of drawing past it.
            int drawX = partX - (flipH ? width : 0);
            int drawY = partY - (flipV ? height : 0);
            // 6: no transform, 4: horizontal flip, 5: vertical flip, 2: both (180 degrees)
            int transform;
            if (!flipH && !flipV) {
                transform = 6;
            } else if (flipH && !flipV) {
                transform = 4;
            } else if (!flipH && flipV) {
                transform = 5;
            } else {
                transform = 2;
            }
            // The scan length is pixels[length - 2], which is the image width that grabPixels
            // stores after the pixel data.
            MainGameCanvas.drawRotatedPixels(drawX, drawY, width, height, srcX, srcY, pixels[pixels.length - 2], transform, pixels, graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
            offset += 4;
        }
    }

    // state: [0] current tile, [1] animation, [2] step, [3] ticks on the current step
    public final boolean advanceFrame(int[] state) {
        boolean finished = false;
        state[3]++;
        // With a tick count of 3, the first two calls return early and the third moves to the next
        // step.
        if (state[3] < this.stepData[state[1]][(state[2] << 1) + 1]) {
            return false;
        }
        state[2]++;
        // Passing the last step wraps back to step 0 and reports true, which marks one full loop
        // of the animation.
        if (state[2] > this.stepCounts[state[1]] - 1) {
            state[2] = 0;
            finished = true;
        }
        state[0] = this.frameValue(state[1], state[2]);
        state[3] = 0;
        return finished;
    }

    public final boolean setAnimation(int animation, boolean restart, int[] state, boolean current) {
        // If the animation is unchanged and no restart is asked for, the caller's current flag is
        // passed through untouched; a switch or restart starts at step 0 and returns false.
        if (animation != state[1] || restart) {
            state[1] = animation;
            state[2] = 0;
            state[3] = 0;
            state[0] = this.frameValue(state[1], state[2]);
            return false;
        }
        return current;
    }
}
