/*
 * Static fields hold a single current job: settings such as source, strength, size, frame rate and
 * mask are set before it starts, and status fields such as progress, stage, ETA, result and error
 * are updated while it runs. Status fields are volatile so that writes from one thread are seen by
 * others; the settings fields are plain statics.
 */
package com.raldelor.sharp;

import android.net.Uri;

/** Shared state of the current processing job. */
public final class Job {
    /**
     * Volatile gives visibility only, not an atomic check-and-set between threads.
     */
    public static volatile boolean active, cancel;
    public static volatile String title = "", mode = "";
    public static volatile float progress;
    public static volatile String stageName = "";
    public static volatile long etaMs = -1, startedAt;
    public static volatile String doneId = "", error = "";

    public static Uri src;
    public static String srcName = "";
    public static int strength = 1;
    public static int longSide = 1920;
    public static float targetFps;
    public static long seedUs;
    public static boolean track = true;
    /**
     * The mask has its own dimensions in maskW and maskH, separate from any frame size.
     */
    public static byte[] mask;
    public static int maskW, maskH;

    /**
     * The two stage lists differ in length, six and five, so a stage index valid for one may not
     * suit the other.
     */
    public static final String[] ENHANCE_STAGES = {
        "Analyzing frames", "Reducing noise", "Restoring details",
        "Enhancing sharpness", "Upscaling", "Finalizing"};
    public static final String[] CLEAN_STAGES = {
        "Analyzing frames", "Tracking region", "Reconstructing background",
        "Keeping motion consistent", "Finalizing"};

    public static volatile int stageIdx;
}
