/*
 * Works on packed ARGB pixel arrays stored row by row, with width and height passed alongside.
 * resize builds a tap table per axis with taps, filters each row horizontally into an intermediate
 * buffer, then filters that buffer vertically; pack rounds and clamps the float channel sums back
 * into one int. unsharp blurs copies of the pixels in two passes, then adds cored differences back
 * into the source in place. lumaRange reports percentile bounds from a sampled histogram of luma.
 * Every pass splits work by row in parallel, and each task writes only its own row.
 */
package com.raldelor.sharp;

import java.util.stream.IntStream;

/** CPU image-processing primitives. */
public final class Img {
    private Img() {}

    /** Precomputed filter taps; weight arrays are flat, indexed via off[o]. */
    private static final class Taps { int[] start, count, off; float[] weights; }

    /** Linear-tent tap tables, normalized per output sample. */
    private static Taps taps(int srcLen, int dstLen) {
        double scale = (double) srcLen / dstLen;
        // For srcLen 4000 and dstLen 1000, scale and filterScale are both 4, so each output
        // averages about ±4 source pixels; when upscaling, filterScale stays at 1.
        double filterScale = Math.max(1.0, scale);              // widen the kernel when downscaling
        Taps t = new Taps();
        t.start = new int[dstLen]; t.count = new int[dstLen]; t.off = new int[dstLen];
        // For filterScale 4 this gives ceil(8)+2 = 10 slots per output, enough for the at most
        // 2*filterScale+1 samples in lo..hi.
        int perStride = (int) Math.ceil(2 * filterScale) + 2;   // max taps per output
        float[] w = new float[dstLen * perStride];
        for (int o = 0; o < dstLen; o++) {
            // Maps the output pixel's center to source coordinates; with scale 4, output 0 lands
            // at 1.5.
            double center = (o + 0.5) * scale - 0.5;
            // Tracing output 0: lo = floor(1.5-4+1) = -2, which is clamped to 0, and hi =
            // floor(5.5) = 5.
            int lo = (int) Math.floor(center - filterScale + 1);
            int hi = (int) Math.floor(center + filterScale);
            lo = Math.max(0, lo); hi = Math.min(srcLen - 1, hi);
            // If clamping leaves an empty range, the nearest valid source sample is used alone.
            if (hi < lo) { lo = Math.min(srcLen - 1, Math.max(0, (int) Math.round(center))); hi = lo; }
            int n = hi - lo + 1; double sum = 0;
            for (int i = 0; i < n; i++) {
                double d = Math.abs((lo + i - center) / filterScale);
                double k = Math.max(0, 1 - d);   // linear tent
                w[o * perStride + i] = (float) k; sum += k;
            }
            // When every weight is zero, the first tap gets full weight so the output is not
            // black.
            if (sum <= 1e-9) { n = Math.max(1, n); w[o * perStride] = 1f; sum = 1; }
            // Normalizing makes the weights sum to 1, so brightness holds even where edge clamping
            // cut taps off.
            for (int i = 0; i < n; i++) w[o * perStride + i] /= (float) sum;
            t.start[o] = lo; t.count[o] = n; t.off[o] = o * perStride;
        }
        t.weights = w;
        return t;
    }

    /** Separable resize: horizontal pass, then vertical pass. */
    public static int[] resize(int[] src, int sw, int sh, int dw, int dh) {
        // Returns the input array itself, not a copy, so later writes to the result also change
        // src.
        if (sw == dw && sh == dh) return src;
        Taps tx = taps(sw, dw), ty = taps(sh, dh);
        // Only the width changes here; the height is still the source height.
        int[] mid = new int[dw * sh];
        IntStream.range(0, sh).parallel().forEach(y -> {
            int row = y * sw;
            for (int x = 0; x < dw; x++) {
                int a = tx.start[x], c = tx.count[x], off = tx.off[x];
                float aa = 0, rr = 0, gg = 0, bb = 0;
                for (int i = 0; i < c; i++) {
                    int s = src[row + a + i]; float w = tx.weights[off + i];
                    // Alpha uses >>> so that its top bit does not sign-extend.
                    aa += (s >>> 24) * w; rr += ((s >> 16) & 0xFF) * w; gg += ((s >> 8) & 0xFF) * w; bb += (s & 0xFF) * w;
                }
                mid[y * dw + x] = pack(aa, rr, gg, bb);
            }
        });
        int[] out = new int[dw * dh];
        IntStream.range(0, dh).parallel().forEach(y -> {
            int a = ty.start[y], c = ty.count[y], off = ty.off[y];
            for (int x = 0; x < dw; x++) {
                float aa = 0, rr = 0, gg = 0, bb = 0;
                for (int i = 0; i < c; i++) {
                    int s = mid[(a + i) * dw + x]; float w = ty.weights[off + i];
                    aa += (s >>> 24) * w; rr += ((s >> 16) & 0xFF) * w; gg += ((s >> 8) & 0xFF) * w; bb += (s & 0xFF) * w;
                }
                out[y * dw + x] = pack(aa, rr, gg, bb);
            }
        });
        return out;
    }

    /**
     * Adding 0.5 before truncation rounds to nearest, and clamping keeps each channel from
     * spilling into the neighboring byte.
     */
    static int pack(float a, float r, float g, float b) {
        return (clamp((int) (a + 0.5f)) << 24) | (clamp((int) (r + 0.5f)) << 16)
            | (clamp((int) (g + 0.5f)) << 8) | (clamp((int) (b + 0.5f)));
    }

    /** Separable 1-2-1 blur (horizontal, then vertical) + cored unsharp mask, in place; alpha is kept. */
    public static void unsharp(int[] px, int w, int h, float amount) {
        // Amounts at or below 0.001 leave the pixels untouched.
        if (amount <= 0.001f) return;
        int[] blur = new int[w * h], tmp = new int[w * h];
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                int xm = Math.max(0, x - 1), xp = Math.min(w - 1, x + 1);
                int a = px[y * w + xm], m = px[y * w + x], b = px[y * w + xp];
                // The 1-2-1 weights sum to 4, and the +2 rounds before >>2. Edges repeat the
                // border pixel. No alpha is written, but only RGB is read from the blur.
                tmp[y * w + x] = ((((a & 0xFF) + (m & 0xFF) * 2 + (b & 0xFF) + 2) >> 2))
                    | ((((a >> 16) & 0xFF) + ((m >> 16) & 0xFF) * 2 + ((b >> 16) & 0xFF) + 2) >> 2 << 16)
                    | ((((a >> 8) & 0xFF) + ((m >> 8) & 0xFF) * 2 + ((b >> 8) & 0xFF) + 2) >> 2 << 8);
            }
        });
        // This pass reads tmp, so it must start only after the horizontal pass has finished;
        // forEach returns only once all rows are done.
        IntStream.range(0, h).parallel().forEach(y -> {
            int ym = Math.max(0, y - 1), yp = Math.min(h - 1, y + 1);
            for (int x = 0; x < w; x++) {
                int a = tmp[ym * w + x], m = tmp[y * w + x], b = tmp[yp * w + x];
                blur[y * w + x] = ((((a & 0xFF) + (m & 0xFF) * 2 + (b & 0xFF) + 2) >> 2))
                    | ((((a >> 16) & 0xFF) + ((m >> 16) & 0xFF) * 2 + ((b >> 16) & 0xFF) + 2) >> 2 << 16)
                    | ((((a >> 8) & 0xFF) + ((m >> 8) & 0xFF) * 2 + ((b >> 8) & 0xFF) + 2) >> 2 << 8);
            }
        });
        // Amount in 8.8 fixed point: 1.0 becomes 256.
        int amt = (int) (amount * 256);
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, p = px[i], bl = blur[i];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Example: r=120 and blur 100 give delta 20, which soft turns into 18; with amt
                // 256, r becomes 138.
                r = clamp(r + ((soft(r - ((bl >> 16) & 0xFF)) * amt) >> 8));
                g = clamp(g + ((soft(g - ((bl >> 8) & 0xFF)) * amt) >> 8));
                b = clamp(b + ((soft(b - (bl & 0xFF)) * amt) >> 8));
                px[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
        });
    }
    /**
     * For example, a delta of 5 gives 3 and a delta of -50 gives -40.
     */
    private static int soft(int delta) {   // "coring": ignore ±2 noise-level deltas, reduce the rest by 2 and cap at 40
        int ad = Math.abs(delta);
        if (ad <= 2) return 0;
        ad -= 2; if (ad > 40) ad = 40;
        return delta < 0 ? -ad : ad;
    }

    /** 1st and 99th luma percentiles of a sampled histogram. */
    public static int[] lumaRange(int[] px) {
        int[] hist = new int[256];
        // Keeps the sample count near 200000 or fewer; 1,000,000 pixels gives step 5.
        int step = Math.max(1, px.length / 200000);
        long total = 0;
        for (int i = 0; i < px.length; i += step) { hist[luma(px[i])]++; total++; }
        long acc = 0, lo = 0; int loV = 0, hiV = 255;
        // The lo flag pins loV to the first bin where the running count reaches 1%, and hiV is the
        // first bin reaching 99%. An empty array gives total 0, so both are 0.
        for (int i = 0; i < 256; i++) { acc += hist[i]; if (lo == 0 && acc >= total * 0.01) { lo = 1; loV = i; } if (acc >= total * 0.99) { hiV = i; break; } }
        return new int[]{ loV, hiV };
    }

    public static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    /**
     * The weights 77+150+29 sum to 256, so white maps back to exactly 255.
     */
    public static int luma(int p) { return (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8; }
}
