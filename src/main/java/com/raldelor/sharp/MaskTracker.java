package com.raldelor.sharp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks the offset of a painted mask across a clip by template matching on
 * downsampled gray frames. The template is the set of mask pixels that contrast
 * most with the ring of pixels just outside the mask. Each frame is searched in
 * a small window around a constant-velocity prediction.
 */
public final class MaskTracker {
    /**
     * Stays false when the constructor's on flag is false, and trackAll then returns all-zero
     * offsets.
     */
    private final boolean enabled;
    private final int f;          // downsample factor (full-res px per gray px)
    private final int sw, sh;     // gray frame dims
    private final int[] maskPts;  // gray indices inside object
    private int[] tpl;            // chosen template gray indices
    private int[] tplGray;
    private final int[] ringPts;  // gray background ring
    private int cx, cy;           // tracked offset (gray px)
    private int vx, vy;           // drift velocity

    public MaskTracker(byte[] m, int mw, int mh, int w, int h, boolean on) {
        enabled = on;
        // Scales the longer side to about 320 gray px; 1920x1080 gives f = round(6.0) = 6, so the
        // gray frame is 320x180.
        f = Math.max(1, Math.round(Math.max(w, h) / 320f));
        sw = Math.max(1, w / f); sh = Math.max(1, h / f);
        ArrayList<Integer> mp = new ArrayList<>();
        boolean[] inObj = new boolean[sw * sh];
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                // Samples the mask at the full-res centre of each gray pixel, rescaled in case the
                // mask's size differs from the frame's; clamped to stay inside the mask.
                int mx = Math.min(mw - 1, (int) (((x + .5) * f) * mw / w));
                int my = Math.min(mh - 1, (int) (((y + .5) * f) * mh / h));
                if (m[my * mw + mx] != 0) { inObj[y * sw + x] = true; mp.add(y * sw + x); }
            }
        maskPts = new int[mp.size()];
        for (int i = 0; i < maskPts.length; i++) maskPts[i] = mp.get(i);
        boolean[] ring = new boolean[sw * sh];
        int rc = 0;
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                if (!inObj[y * sw + x]) continue;
                // The ring is every unmasked pixel within 3 gray px (square neighbourhood) of a
                // mask pixel; the ring flag counts each pixel once.
                for (int dy = -3; dy <= 3; dy++)
                    for (int dx = -3; dx <= 3; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= sw || ny >= sh || inObj[ny * sw + nx]) continue;
                        if (!ring[ny * sw + nx]) { ring[ny * sw + nx] = true; rc++; }
                    }
            }
        ringPts = new int[rc];
        for (int i = 0, k = 0; i < sw * sh; i++) if (ring[i]) ringPts[k++] = i;
    }

    public int scale() { return f; }
    /** Downsampled grayscale of a frame at the tracker's scale. */
    public byte[] smallGray(int[] px, int w, int h) {
        byte[] g = new byte[sw * sh];
        // Samples a sparse grid inside each f x f block: f=6 gives step 3 and offsets 0,3 (4
        // samples); f=1 gives 1 sample, so c is never zero.
        int step = Math.max(1, f / 2);
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                int s = 0, c = 0;
                for (int dy = 0; dy < f; dy += step) for (int dx = 0; dx < f; dx += step) {
                    // Clamps to the last row and column when w or h is not a multiple of f.
                    int sx = Math.min(w - 1, x * f + dx), sy = Math.min(h - 1, y * f + dy);
                    s += Img.luma(px[sy * w + sx]); c++;
                }
                g[y * sw + x] = (byte) (s / c);
            }
        return g;
    }

    // ---- tracking on gray frames ----
    private static final int R = 10;           // ± search radius (gray px)
    private void buildTemplate(byte[] gray) {
        if (maskPts.length == 0) { tpl = new int[0]; tplGray = new int[0]; return; }
        // Length at least 1 so the array is valid when the ring is empty; 128 is then used instead
        // of a median.
        int[] rv = new int[Math.max(1, ringPts.length)];
        for (int i = 0; i < ringPts.length; i++) rv[i] = gray[ringPts[i]] & 0xff;
        Arrays.sort(rv);
        int ringMed = ringPts.length == 0 ? 128 : rv[rv.length / 2];
        int[] dev = new int[maskPts.length];
        for (int i = 0; i < dev.length; i++) dev[i] = Math.abs((gray[maskPts[i]] & 0xff) - ringMed);
        int[] sorted = dev.clone(); Arrays.sort(sorted);
        // Keeps mask pixels at or above the 55th-percentile contrast; with 100 mask pixels thr =
        // sorted[55], so at least 45 are kept, and more on ties.
        int thr = sorted[(int) (sorted.length * 0.55)];
        int n = 0; for (int v : dev) if (v >= thr) n++;
        // Below 8 contrasting pixels the match is too sparse, so the whole mask is used.
        if (n < 8) { tpl = maskPts.clone(); } else {
            tpl = new int[n];
            for (int i = 0, k = 0; i < dev.length; i++) if (dev[i] >= thr) tpl[k++] = maskPts[i];
        }
        tplGray = new int[tpl.length];
        for (int i = 0; i < tpl.length; i++) tplGray[i] = gray[tpl[i]] & 0xff;
    }

    private void step(byte[] gray) {
        // Constant-velocity search: look in a small window around the predicted
        // position; keep the current position if no candidate overlaps enough.
        int bestX = cx, bestY = cy;
        double bestC = Double.MAX_VALUE;
        for (int dy = -R; dy <= R; dy++)
            for (int dx = -R; dx <= R; dx++) {
                int px = cx + vx + dx, py = cy + vy + dy;
                long cost = 0; int cnt = 0;
                for (int i = 0; i < tpl.length; i++) {
                    // Template indices are positions in the anchor frame; (px, py) shifts them as
                    // a whole.
                    int tx = tpl[i] % sw + px, ty = tpl[i] / sw + py;
                    if (tx < 0 || ty < 0 || tx >= sw || ty >= sh) continue;
                    cost += Math.abs(tplGray[i] - (gray[ty * sw + tx] & 0xff)); cnt++;
                }
                // Skips shifts that push more than a third of the template off-frame, so a few
                // in-frame pixels cannot win on a low average.
                if (cnt < tpl.length * 2 / 3 || cnt == 0) continue;
                // penalties: distance from the predicted position and from the anchor position
                double c = (double) cost / cnt + (Math.abs(dx) + Math.abs(dy)) * 0.5
                         + (Math.abs(px) + Math.abs(py)) * 0.15;
                if (c < bestC) { bestC = c; bestX = px; bestY = py; }
            }
        // Integer halving truncates toward zero: a 1 px move leaves no velocity.
        vx = (bestX - cx) / 2; vy = (bestY - cy) / 2;   // damped
        cx = bestX; cy = bestY;
    }

    /** Track mask positions across all gray frames; anchorIdx's mask is authored.
     *  Returns per-frame (x,y) offsets in full-resolution px. */
    public int[][] trackAll(byte[][] grays, int anchorIdx) {
        int n = grays.length;
        int[][] out = new int[n][2];
        if (!enabled || n == 0) return out;
        // Out-of-range anchors are clamped rather than rejected.
        anchorIdx = Math.max(0, Math.min(n - 1, anchorIdx));
        buildTemplate(grays[anchorIdx]);
        if (tpl.length == 0) return out;
        vy = 0; vx = 0; cx = 0; cy = 0;
        for (int i = anchorIdx + 1; i < n; i++) {   // forward; (cx,cy) tracked in gray px
            step(grays[i]);
            // Results have a granularity of f full-res px.
            out[i][0] = cx * f;
            out[i][1] = cy * f;
        }
        // The backward pass restarts at the anchor with zero velocity, independent of the forward
        // pass.
        vy = 0; vx = 0; cx = 0; cy = 0;
        for (int i = anchorIdx - 1; i >= 0; i--) {  // backward
            step(grays[i]);
            out[i][0] = cx * f;
            out[i][1] = cy * f;
        }
        return out;
    }
}
