/*
 * Reads video metadata and single frames through MediaMetadataRetriever, and converts between
 * bitmaps and int ARGB pixel arrays. It also maps a display-oriented byte mask onto the coded
 * frame layout. open is the shared entry point for Uri sources and leaves release to its caller.
 * info and at(Context, Uri, long) both release the retriever in finally blocks.
 */
package com.raldelor.sharp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

/** Frame access for previews and pixel-buffer helpers for the rest of the app. */
public final class Frames {
    private Frames() {}

    /**
     * rotation holds the container rotation in degrees, durationUs holds microseconds, and fps
     * falls back to 30 when it cannot be read or derived.
     */
    public static final class Info {
        public int w, h, rotation;
        public long durationUs;
        public float fps;
        public String name = "video";
    }

    /**
     * On success the caller owns the retriever and must release it. On failure it is released here
     * before the exception is rethrown.
     */
    public static MediaMetadataRetriever open(Context ctx, Uri uri) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(ctx, uri);
        } catch (RuntimeException e) {
            try { r.release(); } catch (Exception ignored) {}
            throw e;
        }
        return r;
    }

    public static Info info(Context ctx, Uri uri) {
        Info q = new Info();
        MediaMetadataRetriever r = open(ctx, uri);
        try {
            // Missing width or height metadata makes parseInt throw, and the retriever is still
            // released by the finally block.
            q.w = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            q.h = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            q.rotation = rot == null ? 0 : Integer.parseInt(rot);
            String dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds, so it is multiplied by 1000 to get
            // microseconds.
            q.durationUs = dur == null ? 0 : Long.parseLong(dur) * 1000;
            String fps = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            try { q.fps = fps == null ? 0 : Float.parseFloat(fps); } catch (Exception ignored) { q.fps = 0; }
            // When no usable capture rate exists, fps is derived from frame count and duration.
            // For example, 300 frames over 10,000,000 µs gives 30.
            if (q.fps <= 0) {
                String fc = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                if (fc != null && q.durationUs > 0)
                    q.fps = Long.parseLong(fc) * 1_000_000f / q.durationUs;
            }
            if (q.fps <= 0) q.fps = 30;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
        // A failed or empty display-name lookup is ignored and leaves the default "video".
        try (Cursor c = ctx.getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) q.name = c.getString(0);
        } catch (Exception ignored) {}
        return q;
    }

    /** Frame nearest timeUs (OPTION_CLOSEST, falling back to OPTION_CLOSEST_SYNC), or null. */
    public static Bitmap at(Context ctx, Uri uri, long timeUs) {
        MediaMetadataRetriever r = open(ctx, uri);
        try {
            Bitmap b = r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            // A null from the exact-frame request retries with the nearest sync frame.
            if (b == null) b = r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return b;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * File-path variant that only asks for the nearest sync frame and returns null on any
     * exception.
     */
    public static Bitmap at(String path, long timeUs) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            return r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Downscales so the long side equals maxSide while keeping the aspect ratio, so 1920×1080 with
     * maxSide 960 becomes 960×540. A bitmap already small enough is returned as is.
     */
    public static Bitmap fit(Bitmap b, int maxSide) {
        int longSide = Math.max(b.getWidth(), b.getHeight());
        if (longSide <= maxSide) return b;
        float s = maxSide / (float) longSide;
        return Bitmap.createScaledBitmap(b,
            Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
    }

    public static Bitmap rotate(Bitmap b, int deg) {
        // Normalizes any angle into 0..359, so -90 becomes 270.
        deg = ((deg % 360) + 360) % 360;
        if (deg == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(deg);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    public static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // The row stride equals the width, so the array is packed row by row with no gaps.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    public static Bitmap fromPixels(int[] p, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(p, 0, w, 0, 0, w, h);
        return b;
    }

    /**
     * Display-oriented mask (rot 0) -> coded-frame orientation for the given container rotation.
     * Writes {codedW, codedH} into out.
     */
    public static byte[] maskToCoded(byte[] disp, int W, int H, int rot, int[] out) {
        rot = ((rot % 360) + 360) % 360;
        // With no rotation the input array itself is returned, not a copy.
        if (rot == 0) { out[0] = W; out[1] = H; return disp; }
        if (rot == 180) {
            byte[] m = new byte[W * H];
            // A 180° turn maps each pixel to its point-mirrored position, which amounts to
            // reversing the whole array.
            for (int i = 0; i < m.length; i++) m[i] = disp[m.length - 1 - i];
            out[0] = W; out[1] = H; return m;
        }
        // 90 / 270 transpose: coded dims are (H, W)
        byte[] m = new byte[W * H];
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++) {
                // display->coded inverse: 90 -> (x,y)=(W-1-xc, yc), 270 -> (x,y)=(xc, H-1-yc)
                int sx, sy;
                if (rot == 90) { sx = W - 1 - x; sy = y; }
                else { sx = x; sy = H - 1 - y; }
                // The coded mask is H wide and W tall, so display column x becomes coded row x.
                // With rot 90, coded index 0 takes display pixel (W-1, 0).
                m[x * H + y] = disp[sy * W + sx];
            }
        out[0] = H; out[1] = W; return m;
    }
}
