/*
 * Runs an ONNX super-resolution model over an image in fixed-size tiles, producing an ARGB pixel
 * array four times wider and taller than the input. The constructor builds one session and reads
 * its input name. up4 then reuses that session, a single direct float buffer and a float array for
 * every tile. Each tile is reflect-padded, normalized to planar RGB floats, run through the
 * session, and only its centre is cropped back into the output. close releases the session.
 */
package com.raldelor.sharp;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

/**
 * ESRGAN x4 model running on-device through ONNX Runtime.
 * The session is created once and reused tile after tile.
 */
public final class Esrgan implements AutoCloseable {

    /**
     * The padded margin gives the model neighbouring pixels around each tile, and only the
     * unpadded core is written back.
     */
    private static final int CORE = 128, PAD = 16; // tile core size and the reflect padding added on each side

    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final OrtSession session;
    private final String inName;

    /**
     * The intra-op thread count is floored at 1, so zero or negative thread requests still run
     * single-threaded.
     */
    public Esrgan(byte[] model, int threads) throws Exception {
        try (OrtSession.SessionOptions o = new OrtSession.SessionOptions()) {
            o.setIntraOpNumThreads(Math.max(1, threads));
            o.setInterOpNumThreads(1);
            o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            session = env.createSession(model, o);
        }
        // Only the first declared input is used, so the model is expected to take a single image
        // tensor.
        inName = session.getInputNames().iterator().next();
    }

    /** Upscale x4 with overlap tiling. Returns null if cancelled. */
    public int[] up4(int[] src, int w, int h, Progress pg) throws Exception {
        int W = w * 4, H = h * 4;
        int[] out = new int[W * H];
        // Tiles shrink to the image when it is smaller than CORE. For w=300 the tile width is 128
        // and ncol=3, and for w=50 there is one tile of width 50.
        int cw = Math.min(CORE, w), ch = Math.min(CORE, h);
        int iw = cw + 2 * PAD, ih = ch + 2 * PAD;
        int ncol = (w + cw - 1) / cw, nrow = (h + ch - 1) / ch;
        // Four bytes per float in native order. The buffer is sized for a full padded tile and
        // reused for every tile, edge tiles included.
        FloatBuffer fb = ByteBuffer.allocateDirect(iw * 3 * ih * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] p = new float[iw * ih * 3];
        int total = ncol * nrow, done = 0;

        for (int ty = 0; ty < nrow; ty++)
        for (int tx = 0; tx < ncol; tx++) {
            int x0 = tx * cw, y0 = ty * ch;
            // Edge tiles keep the full tensor size but copy back fewer pixels. For w=300 the last
            // column starts at x0=256 with ucw=44.
            int ucw = Math.min(cw, w - x0), uch = Math.min(ch, h - y0);
            // reflect-pad into chw float tensor (image-edge tiles mirror the boundary)
            for (int yy = 0; yy < ih; yy++) {
                int sy = reflect(y0 - PAD + yy, h);
                for (int xx = 0; xx < iw; xx++) {
                    int sx = reflect(x0 - PAD + xx, w);
                    int c = src[sy * w + sx];
                    int idx = yy * iw + xx;
                    // Channels go into separate planes in R, G, B order, each scaled from 0..255
                    // to 0..1.
                    p[idx] = ((c >> 16) & 0xff) * (1f / 255);
                    p[iw * ih + idx] = ((c >> 8) & 0xff) * (1f / 255);
                    p[2 * iw * ih + idx] = (c & 0xff) * (1f / 255);
                }
            }
            // Rewinding leaves position 0 and limit at capacity, so createTensor reads exactly
            // this tile's floats.
            fb.clear(); fb.put(p); fb.rewind();
            try (OnnxTensor t = OnnxTensor.createTensor(env, fb, new long[]{1, 3, ih, iw});
                 OrtSession.Result r = session.run(Collections.singletonMap(inName, t))) {
                FloatBuffer o = ((OnnxTensor) r.get(0)).getFloatBuffer();
                int OW = iw * 4, OH = ih * 4, plane = OW * OH; // the padded border is cropped away
                for (int yy = 0; yy < uch * 4; yy++) {
                    int oi = (y0 * 4 + yy) * W + x0 * 4;
                    // The output is read as four times the padded input, so the crop skips 4*PAD =
                    // 64 rows and columns of upscaled padding.
                    int base = (yy + 4 * PAD) * OW + 4 * PAD;
                    for (int xx = 0; xx < ucw * 4; xx++) {
                        int idx = base + xx;
                        // Adding .5 before truncating rounds to the nearest level, for example 0.5
                        // gives 128, and Img.clamp bounds the result.
                        int rr = Img.clamp((int) (o.get(idx) * 255f + .5f));
                        int gg = Img.clamp((int) (o.get(plane + idx) * 255f + .5f));
                        int bb = Img.clamp((int) (o.get(2 * plane + idx) * 255f + .5f));
                        out[oi + xx] = (0xff << 24) | (rr << 16) | (gg << 8) | bb;
                    }
                }
            }
            done++;
            // Progress is reported after each finished tile. A false return aborts the run and
            // discards the partial output.
            if (pg != null && !pg.update(done / (float) total, "tile"))
                return null;
        }
        return out;
    }

    /**
     * With n=5 the period is 8, so i=-1 maps to 1 and i=5 maps to 3, and the edge pixel is not
     * repeated. Indices far outside the range still fold back through the modulo.
     */
    private static int reflect(int i, int n) { // 1234321 mirror, not edge-repeat
        if (n == 1) return 0;
        int m = (n - 1) * 2;
        i %= m; if (i < 0) i += m;
        return i >= n ? m - i : i;
    }

    /**
     * Exceptions from closing the session are swallowed so close itself never throws.
     */
    @Override public void close() { try { session.close(); } catch (Exception ignored) {} }
}
