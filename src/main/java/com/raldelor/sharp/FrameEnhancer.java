package com.raldelor.sharp;

/**
 * Enhances single frames: downscale to the model input size, per-video levels,
 * temporal smoothing, ESRGAN x4, resize to the target size, blend and sharpen.
 */
public final class FrameEnhancer {

    /** Strength presets: how much of the model output is blended in and how much sharpening follows. */
    public static final int NATURAL = 0, BALANCED = 1, SHARP = 2;

    private final Esrgan model;
    public final int outW, outH, inW, inH;
    private final int strength;
    /**
     * A gain of 1 leaves levels untouched until prepLevels finds a usable range.
     */
    private float gain = 1f, pivot;
    private boolean levelsReady;
    private int[] prev;

    /** Live stage for the UI: 0 prep, 1 temporal, 2 enhancing, 3 blending, 4 sharpening. */
    public volatile int stage;

    public FrameEnhancer(Esrgan model, int w, int h, int maxOut, int strength) {
        this.model = model; this.strength = strength;
        int[] o = targetSize(w, h, maxOut);
        outW = o[0]; outH = o[1];
        // model input is about a third of the output width; the x4 result is then resized to the target
        inW = Math.max(16, Math.min(w, (outW + 2) / 3) & ~1); // even, and never wider than the source
        // height keeps the source aspect ratio, rounded down to even
        inH = Math.max(16, (int) Math.round((double) h * inW / w) & ~1);
    }

    /** Fit inside maxOut along the long side; both sides rounded up to even. */
    public static int[] targetSize(int w, int h, int maxOut) {
        // Scales up as well as down. For example 1280×720 with maxOut=1920 gives s=1.5 and a
        // result of 1920×1080.
        double s = (double) maxOut / Math.max(w, h);
        int ow = (int) Math.round(w * s), oh = (int) Math.round(h * s);
        // (ow+1)&~1 rounds odd sizes up, so 1079 becomes 1080.
        return new int[]{ow + 1 & ~1, oh + 1 & ~1};
    }

    public int[] process(int[] frame, int fw, int fh, Progress pg) throws Exception {
        stage = 0;
        int[] f = Img.resize(frame, fw, fh, inW, inH);
        // Img.resize can hand back the caller's array, and the steps below modify f in place.
        if (f == frame) f = f.clone();

        if (!levelsReady) { prepLevels(f); levelsReady = true; }
        // Gains of 3% or less are not worth a pass.
        if (gain > 1.03f) applyLevels(f);

        // Temporal smoothing runs on the small model input, before the upscale.
        stage = 1; temporal(f);
        stage = 2;                                              // covers the long ESRGAN tile run
        int[] big = model.up4(f, inW, inH, pg);
        if (big == null) return null;                           // cancelled

        stage = 3;
        int[] out = Img.resize(big, inW * 4, inH * 4, outW, outH);

        float blend = strength == NATURAL ? 0.70f : strength == BALANCED ? 0.88f : 1.00f;
        if (blend < 0.999f) {
            // plain resize of the model input at output size, mixed with the model result
            int[] soft = Img.resize(f, inW, inH, outW, outH);
            // 8-bit fixed point: 0.70 becomes 179/256 and 0.88 becomes 225/256. SHARP (1.0) skips
            // blending entirely.
            int wa = (int) (blend * 256);
            for (int i = 0; i < out.length; i++) {
                int a = out[i], b = soft[i];
                out[i] = 0xff << 24
                    | (((a >> 16 & 255) * wa + (b >> 16 & 255) * (256 - wa)) >> 8) << 16
                    | (((a >> 8 & 255) * wa + (b >> 8 & 255) * (256 - wa)) >> 8) << 8
                    | ((a & 255) * wa + (b & 255) * (256 - wa)) >> 8;
            }
        }

        stage = 4;
        // NATURAL passes an amount of 0.
        Img.unsharp(out, outW, outH, strength == NATURAL ? 0f : strength == BALANCED ? .18f : .35f);
        return out;
    }

    /**
     * Per-video luma stretch around the middle of the luma range. Computed once from
     * the first processed frame and reused for every later frame.
     */
    private void prepLevels(int[] f) {
        int[] mm = Img.lumaRange(f);
        int rng = mm[1] - mm[0];
        // Flat frames (range ≤40) and nearly full-range frames are left alone.
        if (rng > 40 && rng < 215) {
            // Within the accepted range, 235/(rng+1) is at least 1.09, so gain ends between about
            // 1.09 and the 1.12 cap. For example a range of 50..200 gets 1.12 around pivot 125.
            gain = Math.min(1.12f, 235f / (rng + 1));
            pivot = (mm[0] + mm[1]) / 2f;
        }
    }

    private void applyLevels(int[] f) {
        for (int i = 0; i < f.length; i++) {
            int c = f[i];
            // The cast truncates toward zero, and clamp keeps the result in 0..255.
            int r = Img.clamp((int) (pivot + ((c >> 16 & 255) - pivot) * gain));
            int g = Img.clamp((int) (pivot + ((c >> 8 & 255) - pivot) * gain));
            int b = Img.clamp((int) (pivot + ((c & 255) - pivot) * gain));
            f[i] = 0xff << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Recursive blend with the previous frame on small per-pixel changes only;
     * larger changes pass through untouched.
     */
    private void temporal(int[] f) {
        int[] old = prev; prev = f.clone();
        // On the first frame or a size change, the history is only reset.
        if (old == null || old.length != f.length) return;
        final int th = 14;
        for (int i = 0; i < f.length; i++) {
            int a = f[i], b = old[i];
            int d = Math.max(Math.abs((a >> 16 & 255) - (b >> 16 & 255)),
                             Math.max(Math.abs((a >> 8 & 255) - (b >> 8 & 255)),
                                      Math.abs((a & 255) - (b & 255))));
            if (d < th) {
                // With d=0, wa=140 (about 0.55 of history). With d=13, wa=10.
                int wa = (th - d) * 140 / th; // max ~0.55 history weight, fading with motion
                f[i] = 0xff << 24
                    | (((a >> 16 & 255) * (256 - wa) + (b >> 16 & 255) * wa) >> 8) << 16
                    | (((a >> 8 & 255) * (256 - wa) + (b >> 8 & 255) * wa) >> 8) << 8
                    | ((a & 255) * (256 - wa) + (b & 255) * wa) >> 8;
            }
        }
        // Stores the blended frame over the raw copy, so the history accumulates recursively
        // across frames.
        prev = f.clone();
    }
}
