/*
 * Removes a masked region from frames by inpainting a square crop around it. The constructor
 * scales a low-resolution mask to frame size and records its bounding box. Each process call
 * shifts that mask by (fx, fy) and picks a clamped square crop. It builds a dilated mask, runs the
 * model on the crop and mask resized to Migan.SIZE, and scales the fill back. It may blend that
 * fill with the previous one and feathers the mask edge into the original pixels before writing
 * over px in place. The prev fields carry state between calls, so results depend on the order of
 * frames.
 */
package com.raldelor.sharp;

public final class Cleaner {
    private final Migan model;
    public final MaskTracker tracker;
    private final int w;
    private final int h;
    /**
     * Frame-sized mask holding 1 for covered pixels and 0 elsewhere.
     */
    private final byte[] full;
    /**
     * Inclusive bounding box of full; an empty mask leaves minX = frameW and maxX = -1.
     */
    private final int minX;
    private final int minY;
    private final int maxX;
    private final int maxY;

    /**
     * Fill, crop geometry, offset and surrounding luma samples from the last process call, used to
     * damp flicker.
     */
    private int[] prevResult;
    private int prevS;
    private int prevOx;
    private int prevOy;
    private int prevCx;
    private int prevCy;
    private int[] prevRing;

    public Cleaner(Migan model, byte[] mask, int maskW, int maskH, int frameW, int frameH, boolean trackMotion) {
        this.model = model;
        this.w = frameW;
        this.h = frameH;
        full = new byte[frameW * frameH];
        int x0 = frameW;
        int y0 = frameH;
        int x1 = -1;
        int y1 = -1;
        for (int y = 0; y < frameH; y++) {
            // Nearest sampling at pixel centers: maskH 256 and frameH 1024 map y = 5 to
            // (5.5*256)/1024 = 1.375, which truncates to row 1.
            int my = Math.min(maskH - 1, (int)(((y + .5) * maskH) / frameH));
            for (int x = 0; x < frameW; x++) {
                int mx = Math.min(maskW - 1, (int)(((x + .5) * maskW) / frameW));
                if (mask[my * maskW + mx] == 0) continue;
                full[y * frameW + x] = 1;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
        }
        this.minX = x0;
        this.minY = y0;
        this.maxX = x1;
        this.maxY = y1;
        tracker = new MaskTracker(mask, maskW, maskH, frameW, frameH, trackMotion);
    }

    public boolean hasMask() {
        return maxX >= minX;
    }

    public void process(int[] px, int fx, int fy) throws Exception {
        if (!hasMask()) return;
        // The padding grows with tracker.scale(), so scale 0 gives 6 pixels and scale 2 gives 10.
        int pad = tracker.scale() * 2 + 6;
        int x0 = minX + fx - pad;
        int y0 = minY + fy - pad;
        int x1 = maxX + fx + pad;
        int y1 = maxY + fy + pad;
        int ext = Math.max(x1 - x0 + 1, y1 - y0 + 1);
        // Side s is twice the padded extent plus 64, at least 192, and capped at the smaller frame
        // side. A 38-pixel box with 6 padding gives ext 50 and 164, which rises to 192.
        int s = Math.min(Math.min(w, h), Math.max(192, ext * 2 + 64));
        // The crop is centered on the box, then clamped so every copied row stays inside the
        // frame; this works because s never exceeds w or h.
        int cx = Math.max(0, Math.min(w - s, (x0 + x1) / 2 - s / 2));
        int cy = Math.max(0, Math.min(h - s, (y0 + y1) / 2 - s / 2));
        int[] ref = new int[s * s];
        for (int y = 0; y < s; y++) System.arraycopy(px, (cy + y) * w + cx, ref, y * s, s);
        boolean[] crop = new boolean[s * s];
        // The mask is shifted by the offset into crop coordinates, and crop pixels whose source
        // lies outside the frame stay unmasked.
        for (int y = 0; y < s; y++) {
            int sy = cy + y - fy;
            if (sy < 0 || sy >= h) continue;
            for (int x = 0; x < s; x++) {
                int sx = cx + x - fx;
                if (sx < 0 || sx >= w) continue;
                if (full[sy * w + sx] != 0) crop[y * s + x] = true;
            }
        }
        // The dilation radius scales with crop size, so s = 512 gives round(3) + scale, and it is
        // never below 2.
        int grow = Math.max(2, (int) Math.round(s * 3.0 / 512.0) + tracker.scale());
        boolean[] wide = dilate(crop, s, s, grow);
        int[] refResize = Img.resize(ref, s, s, Migan.SIZE, Migan.SIZE);
        byte[] mask512 = new byte[Migan.SIZE * Migan.SIZE];
        // Nearest-samples the dilated mask at model resolution, with covered pixels set to 0 and
        // the rest to 255.
        for (int y = 0; y < Migan.SIZE; y++) {
            int sy = Math.min(s - 1, y * s / Migan.SIZE);
            for (int x = 0; x < Migan.SIZE; x++) {
                int sx = Math.min(s - 1, x * s / Migan.SIZE);
                mask512[y * Migan.SIZE + x] = wide[sy * s + sx] ? (byte) 0 : (byte) 255;
            }
        }
        int[] out = model.run(refResize, mask512);
        int[] filled = Img.resize(out, Migan.SIZE, Migan.SIZE, s, s);
        // Temporal blending only applies when crop size, position and offset exactly match the
        // previous call.
        if (prevResult != null && prevS == s && prevCx == cx && prevCy == cy && prevOx == fx && prevOy == fy) {
            // The mean luma change of the sampled surroundings must stay under 4; ringDiff's 99
            // fallback always fails this test.
            if (ringDiff(ref, wide, s) < 4.0) {
                // Same crop and a steady surrounding: lean towards the previous fill to reduce flicker
                for (int i = 0; i < filled.length; i++) {
                    if (!wide[i]) continue;
                    int cur = filled[i];
                    int prev = prevResult[i];
                    // The weights are 77/256 (about 30%) for the current value and 179/256 for the
                    // previous one, and the shift applies after the sum. For example, cur 200 and
                    // prev 100 give 33300 >> 8 = 130.
                    int ra = (cur >> 16 & 255) * 77 + (prev >> 16 & 255) * 179 >> 8;
                    int ga = (cur >> 8 & 255) * 77 + (prev >> 8 & 255) * 179 >> 8;
                    int ba = (cur & 255) * 77 + (prev & 255) * 179 >> 8;
                    filled[i] = 0xff000000 | ra << 16 | ga << 8 | ba;
                }
            }
        }
        // Keeps the blended but unfeathered fill, so the next frame compares against fill and not
        // against the edge-mixed output.
        prevResult = filled.clone();
        prevS = s;
        prevCx = cx;
        prevCy = cy;
        prevOx = fx;
        prevOy = fy;
        prevRing = ringSample(ref, wide, s);
        // The band between inner and wide is averaged 50/50 with the original pixels to soften the
        // seam. For example, grow 5 gives inset 2, an inner radius of 3 and a 2-pixel band.
        int inset = Math.max(1, grow / 2);
        boolean[] inner = dilate(crop, s, s, Math.max(0, grow - inset));
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                int i = y * s + x;
                if (!wide[i]) continue;
                int p = filled[i];
                if (!inner[i]) {
                    int orig = ref[i];
                    int ra = ((p >> 16 & 255) + (orig >> 16 & 255)) >> 1;
                    int ga = ((p >> 8 & 255) + (orig >> 8 & 255)) >> 1;
                    int ba = ((p & 255) + (orig & 255)) >> 1;
                    p = 0xff000000 | ra << 16 | ga << 8 | ba;
                }
                // Only pixels inside wide are written, so the rest of the frame is left untouched.
                px[(cy + y) * w + cx + x] = p;
            }
        }
    }

    /**
     * Takes the luma of every 16th pixel in row-major order that lies outside the mask; scratch is
     * sized to hold all of them.
     */
    private int[] ringSample(int[] ref, boolean[] mask, int s) {
        int[] scratch = new int[s * s / 16 + 1];
        int n = 0;
        for (int i = 0; i < ref.length && n < scratch.length; i += 16) {
            if (mask[i]) continue;
            scratch[n++] = Img.luma(ref[i]);
        }
        return java.util.Arrays.copyOf(scratch, n);
    }

    /**
     * Pairs current and previous samples in scan order and returns their mean absolute luma
     * difference, or 99 when there is no previous ring or no samples.
     */
    private double ringDiff(int[] ref, boolean[] mask, int s) {
        if (prevRing == null) return 99;
        double sum = 0;
        int n = 0;
        for (int i = 0, j = 0; i < ref.length && j < prevRing.length; i += 16) {
            if (mask[i]) continue;
            sum += Math.abs(Img.luma(ref[i]) - prevRing[j++]);
            n++;
        }
        return n == 0 ? 99 : sum / n;
    }

    /**
     * Square dilation done as two separable passes, horizontal on mask and then vertical on that
     * result. Each pass scans forward tracking the last set index and backward tracking the next
     * one, which is linear in pixels. For example, radius 2 with x = 5 set marks x = 3 to 7;
     * radius 0 or less returns a copy.
     */
    static boolean[] dilate(boolean[] mask, int width, int height, int radius) {
        if (radius <= 0) return mask.clone();
        int n = width * height;
        boolean[] horizontal = new boolean[n];
        boolean[] out = new boolean[n];
        // The sentinel makes the distance before the first set pixel exceed any realistic radius.
        final int NEVER_SET = 1_000_000;
        for (int y = 0; y < height; y++) {
            int lastSet = -NEVER_SET;
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (mask[i]) lastSet = x;
                if (x - lastSet <= radius) horizontal[i] = true;
            }
            int nextSet = NEVER_SET;
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                if (mask[i]) nextSet = x;
                if (nextSet - x <= radius) horizontal[i] = true;
            }
        }
        for (int x = 0; x < width; x++) {
            int lastSet = -NEVER_SET;
            for (int y = 0; y < height; y++) {
                int i = y * width + x;
                if (horizontal[i]) lastSet = y;
                if (y - lastSet <= radius) out[i] = true;
            }
            int nextSet = NEVER_SET;
            for (int y = height - 1; y >= 0; y--) {
                int i = y * width + x;
                if (horizontal[i]) nextSet = y;
                if (nextSet - y <= radius) out[i] = true;
            }
        }
        return out;
    }
}
