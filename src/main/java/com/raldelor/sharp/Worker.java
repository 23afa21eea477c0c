/*
 * start resets Job's live fields, sets Job.active and runs one Worker on a new thread. run reads
 * the source's Info, fixes the frame rate and count, and calls enhance or clean. Each of these
 * decodes frames by time, passes them through a model loaded from an .onnx asset and writes them
 * to a VideoWriter. Stage, progress and estimated time go into Job as the work runs. A cancel or a
 * Throwable deletes the partial file. Job.active is cleared last in every case, which tells the
 * screens that doneId and error are final.
 */
package com.raldelor.sharp;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the current Job on a background thread: reads the settings in Job, writes the enhanced or
 * cleaned video into the app's own storage, and reports live state back through Job.
 */
public final class Worker implements Runnable {
    public static final String ENHANCE = "enhance", REMOVE = "remove";

    private final Context ctx;
    private Frames.Info info;
    private float fps;
    private int frames;

    private Worker(Context ctx) { this.ctx = ctx; }

    /** Resets Job's live state and starts the job on its own thread. */
    public static void start(Context ctx) {
        // All outcome fields are reset and the first stage named before active is set true.
        Job.cancel = false;
        Job.progress = 0;
        Job.etaMs = -1;
        Job.doneId = "";
        Job.error = "";
        Job.startedAt = System.currentTimeMillis();
        stage(REMOVE.equals(Job.mode) ? Job.CLEAN_STAGES : Job.ENHANCE_STAGES, 0);
        Job.active = true;
        // The application context is kept rather than the activity, so the thread never holds a
        // screen that may be recreated.
        new Thread(new Worker(ctx.getApplicationContext()), "sharp-worker").start();
    }

    /** Presentation time of frame i at the given rate. */
    public static long frameUs(int i, float fps) { return Math.round(i * 1_000_000.0 / fps); }

    /** Number of frames at the given rate over the duration, at least one. */
    public static int frameCount(long durationUs, float fps) {
        // The count truncates: 1,000,000 µs at 29.97 fps gives 29 frames, and a clip shorter than
        // one frame still gets one.
        return Math.max(1, (int) (durationUs * fps / 1_000_000L));
    }

    @Override
    public void run() {
        File out = null;
        try {
            // Info is read again on this thread, and the rate follows the same rule as
            // MainActivity.fps.
            info = Frames.info(ctx, Job.src);
            fps = Job.targetFps > 0 ? Job.targetFps : info.fps;
            frames = frameCount(info.durationUs, fps);
            // The last extension is dropped and every character other than word characters, dots
            // and hyphens becomes "_". For example, "my clip (1).mov" becomes "my_clip__1_", then
            // "my_clip__1__sharp.mp4".
            String name = Job.srcName.replaceAll("\\.[^.]*$", "").replaceAll("[^\\w.-]", "_");
            out = new File(ctx.getFilesDir(), name + (REMOVE.equals(Job.mode) ? "_clean" : "_sharp") + ".mp4");
            // A false result means the job was cancelled. The partial file is removed and doneId
            // stays empty, which the progress screen reads as a cancel.
            boolean done = REMOVE.equals(Job.mode) ? clean(out) : enhance(out);
            if (done) {
                Job.progress = 1;
                Job.etaMs = 0;
                Job.doneId = out.getPath();
            } else {
                out.delete();
            }
        } catch (Throwable e) {
            Job.error = e.getMessage() != null ? e.getMessage() : e.toString();
            if (out != null) out.delete();
        } finally {
            Job.active = false;
        }
    }

    private boolean enhance(File out) throws Exception {
        try (Esrgan model = new Esrgan(asset("esrgan.onnx"), threads())) {
            FrameEnhancer fe = new FrameEnhancer(model, info.w, info.h, Job.longSide, Job.strength);
            try (VideoWriter writer = new VideoWriter(ctx, Job.src, out, fe.outW, fe.outH, fps, info.rotation)) {
                for (int i = 0; i < frames; i++) {
                    if (Job.cancel) return false;
                    final int index = i;
                    Bitmap b = frame(i);
                    // The callback maps the fraction f within a frame onto the whole job: frame 3
                    // of 30 at f = 0.5 gives 3.5 / 30 ≈ 0.117. It answers false once Job.cancel is
                    // set.
                    int[] px = fe.process(Frames.pixels(b), b.getWidth(), b.getHeight(), (f, what) -> {
                        stage(Job.ENHANCE_STAGES, fe.stage);
                        report((index + f) / frames);
                        return !Job.cancel;
                    });
                    // A null result is treated as cancelled.
                    if (px == null) return false;
                    writer.writeFrame(px, fe.outW, frameUs(i, fps));
                    stage(Job.ENHANCE_STAGES, fe.stage);
                    report((i + 1f) / frames);
                }
                // The last stage name shows while finish completes the file.
                stage(Job.ENHANCE_STAGES, Job.ENHANCE_STAGES.length - 1);
                writer.finish();
            }
        }
        return !Job.cancel;
    }

    private boolean clean(File out) throws Exception {
        try (Migan model = new Migan(asset("migan.onnx"), threads())) {
            // MaskView's mask is in display orientation; the frames are coded.
            int[] coded = new int[2];
            byte[] mask = Frames.maskToCoded(Job.mask, Job.maskW, Job.maskH, info.rotation, coded);
            Cleaner cleaner = new Cleaner(model, mask, coded[0], coded[1], info.w, info.h, Job.track);

            // The first pass keeps a small grey copy of every frame for the tracker and fills the
            // first 20% of progress: after 6 of 30 frames, 0.2 × 6 / 30 = 0.04.
            byte[][] gray = new byte[frames][];
            for (int i = 0; i < frames; i++) {
                if (Job.cancel) return false;
                Bitmap b = frame(i);
                gray[i] = cleaner.tracker.smallGray(Frames.pixels(b), b.getWidth(), b.getHeight());
                report(.2f * (i + 1) / frames);
            }
            stage(Job.CLEAN_STAGES, 1);
            // The anchor is the frame the mask was painted on, capped at the last frame: a seed of
            // 333,333 µs at 30 fps gives round(9.99999) = 10.
            int anchor = Math.min(frames - 1, Math.round(Job.seedUs * fps / 1_000_000f));
            int[][] offsets = cleaner.tracker.trackAll(gray, anchor);

            stage(Job.CLEAN_STAGES, 2);
            try (VideoWriter writer = new VideoWriter(ctx, Job.src, out, info.w, info.h, fps, info.rotation)) {
                for (int i = 0; i < frames; i++) {
                    if (Job.cancel) return false;
                    int[] px = Frames.pixels(frame(i));
                    cleaner.process(px, offsets[i][0], offsets[i][1]);
                    writer.writeFrame(px, info.w, frameUs(i, fps));
                    // The second pass fills the remaining 80%, and the last frame reaches 0.2 +
                    // 0.8 = 1.0.
                    report(.2f + .8f * (i + 1) / frames);
                }
                stage(Job.CLEAN_STAGES, Job.CLEAN_STAGES.length - 1);
                writer.finish();
            }
        }
        return !Job.cancel;
    }

    private Bitmap frame(int i) throws IOException {
        Bitmap b = Frames.at(ctx, Job.src, frameUs(i, fps));
        // An unreadable frame fails the whole job, with that frame's time in the message.
        if (b == null) throw new IOException("Cannot read the frame at " + Fmt.eta(frameUs(i, fps) / 1000));
        return b;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = ctx.getAssets().open(name)) { return in.readAllBytes(); }
    }

    private static int threads() { return Runtime.getRuntime().availableProcessors(); }

    private static void stage(String[] stages, int i) {
        // The index and the name are set together, so both always refer to the same stage.
        Job.stageIdx = i;
        Job.stageName = stages[i];
    }

    private static void report(float p) {
        Job.progress = p;
        long spent = System.currentTimeMillis() - Job.startedAt;
        // This is a linear estimate from time spent: after 10 s at 25%, 10,000 × 0.75 / 0.25 =
        // 30,000 ms remain. At zero progress it is -1, which hides the line.
        Job.etaMs = p > 0 ? (long) (spent * (1 - p) / p) : -1;
    }
}
