/*
 * The stand-in phone: Robolectric has no video decoder or encoder, and its media shadows answer
 * only what is registered with them. This registers what a phone would give: a pass-through AVC
 * encoder with a size cap (no HEVC encoder, so VideoWriter falls back to H.264), a synthetic clip
 * under a content Uri (its metadata, its frames of a coloured square moving over a textured
 * background, and an audio track), and it reads a muxed output back into frames so that
 * Frames.at(path, t) finds them.
 */
package com.raldelor.sharp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public final class StandInPhone {
    public static final String ENCODER = "stand-in.avc.encoder";
    /** The encoder's largest frame, landscape; VideoWriter.canEncode also tries it turned. */
    public static final int MAX_W = 1920, MAX_H = 1088;
    public static final int SQUARE = 40, SQUARE_COLOR = 0xffe02020;
    public static final String AUTHORITY = "stand-in.media";

    private static int encodedW, encodedH, encodedFps;
    private static byte[] audio = new byte[0];

    private StandInPhone() {}

    /** Registers the pass-through AVC encoder. */
    public static void installEncoder() {
        MediaFormat caps = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_W, MAX_H);
        caps.setInteger(MediaFormat.KEY_BIT_RATE, 120_000_000);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(ENCODER).setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(caps).setIsEncoder(true)
                .setProfileLevels(new CodecProfileLevel[]{level})
                .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build())
            .build());
        int frameBytes = MAX_W * MAX_H * 3 / 2;
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }

                @Override public void onConfigured(MediaFormat f, android.view.Surface s,
                                                   android.media.MediaCrypto c, int flags) {
                    encodedW = f.getInteger(MediaFormat.KEY_WIDTH);
                    encodedH = f.getInteger(MediaFormat.KEY_HEIGHT);
                    encodedFps = f.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
            }));
    }

    /** Frame i of the clip: the square moves left to right over a fixed texture. */
    public static Bitmap clipFrame(int w, int h, int i, int frames) {
        int[] px = new int[w * h];
        Random texture = new Random(7);
        for (int p = 0; p < px.length; p++) {
            int g = 96 + texture.nextInt(48);
            px[p] = 0xff000000 | g << 16 | g << 8 | g;
        }
        int x0 = squareX(w, i, frames), y0 = (h - SQUARE) / 2;
        for (int y = y0; y < y0 + SQUARE; y++) Arrays.fill(px, y * w + x0, y * w + x0 + SQUARE, SQUARE_COLOR);
        return Frames.fromPixels(px, w, h);
    }

    /** Left edge of the square in frame i. */
    public static int squareX(int w, int i, int frames) {
        int from = w / 8, to = w - w / 8 - SQUARE;
        return from + (to - from) * i / Math.max(1, frames - 1);
    }

    /**
     * Registers a clip of the given coded size, rotation, frame count and rate under a content
     * Uri, named name, and returns the Uri.
     */
    public static Uri addClip(Context ctx, String name, int w, int h, int rotation, int frames, int fps) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        DataSource src = DataSource.toDataSource(ctx, uri);
        long durationMs = frames * 1000L / fps;
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "" + frames);
        for (int i = 0; i < frames; i++)
            ShadowMediaMetadataRetriever.addFrame(src, Worker.frameUs(i, fps), clipFrame(w, h, i, frames));
        audio = new byte[4000 + name.length()];
        new Random(name.hashCode()).nextBytes(audio);
        MediaFormat af = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), af, audio);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, new Names());
        return uri;
    }

    /**
     * Reads the file that the muxer wrote (the pass-through encoder's NV12 frames back to back,
     * with the clip's audio bytes after one of them) and registers its frames and size under its
     * path. Returns the number of frames.
     */
    public static int readBack(String path) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        int frameBytes = encodedW * encodedH * 3 / 2;
        int audioAt = -1;
        for (int at = 0; audio.length > 0 && at + audio.length <= file.length; at += frameBytes)
            if (Arrays.equals(file, at, at + audio.length, audio, 0, audio.length)) { audioAt = at; break; }
        if (audioAt >= 0) {
            byte[] video = new byte[file.length - audio.length];
            System.arraycopy(file, 0, video, 0, audioAt);
            System.arraycopy(file, audioAt + audio.length, video, audioAt, video.length - audioAt);
            file = video;
        }
        int frames = file.length / frameBytes;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + encodedW);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + encodedH);
        for (int i = 0; i < frames; i++)
            ShadowMediaMetadataRetriever.addFrame(path, Worker.frameUs(i, encodedFps), nv12ToBitmap(file, i * frameBytes));
        return frames;
    }

    /** BT.709 limited range, as VideoWriter writes it. */
    private static Bitmap nv12ToBitmap(byte[] b, int base) {
        int w = encodedW, h = encodedH;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int uv = base + w * h + (y / 2) * w + (x / 2) * 2;
                float l = 1.164f * ((b[base + y * w + x] & 255) - 16);
                float u = (b[uv] & 255) - 128, v = (b[uv + 1] & 255) - 128;
                px[y * w + x] = 0xff000000 | Img.clamp(Math.round(l + 1.793f * v)) << 16
                    | Img.clamp(Math.round(l - .213f * u - .533f * v)) << 8 | Img.clamp(Math.round(l + 2.112f * u));
            }
        return Frames.fromPixels(px, w, h);
    }

    /** Answers the display-name query for the clips: the last path segment. */
    private static final class Names extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
