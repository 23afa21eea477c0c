package com.raldelor.sharp;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/** ONNX Runtime wrapper for MI-GAN: one masked 512x512 RGB inpaint. */
public final class Migan implements AutoCloseable {
    public static final int SIZE = 512;

    private final OrtEnvironment env;
    private final OrtSession session;

    public Migan(byte[] model, int intraOpThreads) throws Exception {
        env = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            // At least one intra-op thread; inter-op stays 1.
            opts.setIntraOpNumThreads(Math.max(1, intraOpThreads));
            opts.setInterOpNumThreads(1);
            session = env.createSession(model, opts);
        }
    }

    /** rgb: 512*512 ARGB ints. mask: 512*512 mask bytes.
     *  Returns the inpainted 512*512 opaque ARGB (full frame, uncomposited). */
    public int[] run(int[] rgb, byte[] mask) throws Exception {
        int n = SIZE * SIZE;
        ByteBuffer img = ByteBuffer.allocateDirect(3 * n).order(ByteOrder.nativeOrder());
        // Builds a planar NCHW uint8 buffer: all R values, then G, then B; alpha is dropped.
        // Absolute puts leave the position at 0.
        for (int i = 0; i < n; i++) img.put(i, (byte) ((rgb[i] >> 16) & 0xff));
        for (int i = 0; i < n; i++) img.put(n + i, (byte) ((rgb[i] >> 8) & 0xff));
        for (int i = 0; i < n; i++) img.put(2 * n + i, (byte) (rgb[i] & 0xff));

        ByteBuffer mk = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder());
        // The relative put advances the position to n, so rewind is needed for the tensor to read
        // from the start. mask needs at least n bytes.
        mk.put(mask, 0, n);
        mk.rewind();

        Map<String, OnnxTensor> feeds = new HashMap<>();
        try (OnnxTensor ti = OnnxTensor.createTensor(env, img, new long[]{1, 3, SIZE, SIZE}, OnnxJavaType.UINT8);
             OnnxTensor tm = OnnxTensor.createTensor(env, mk, new long[]{1, 1, SIZE, SIZE}, OnnxJavaType.UINT8)) {
            // These feed names must match the model's input names.
            feeds.put("image", ti);
            feeds.put("mask", tm);
            try (OrtSession.Result out = session.run(feeds)) {
                ByteBuffer o = ((OnnxTensor) out.get(0)).getByteBuffer();
                int[] dst = new int[n];
                for (int i = 0; i < n; i++) {
                    // Output is read as planar uint8 RGB in the same layout as the input.
                    int r = o.get(i) & 0xff, g = o.get(n + i) & 0xff, b = o.get(2 * n + i) & 0xff;
                    dst[i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
                return dst;
            }
        }
    }

    @Override public void close() {
        // Only the session is closed; the environment comes from getEnvironment and is left open.
        try { session.close(); } catch (Exception ignored) {}
    }
}
