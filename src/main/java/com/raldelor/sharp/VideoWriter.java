package com.raldelor.sharp;

import android.content.Context;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Range;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video encoder: HEVC by preference, H.264 as the fallback. Width/height are
 * rounded down to even values. Frames come in as ARGB ints (alpha ignored)
 * and are written into the encoder's input:
 *   - Image (YUV_420_888) when the encoder provides one, honoring each
 *     plane's row and pixel stride.
 *   - ByteBuffer fallback otherwise, packed as NV12 (Y plane, then
 *     interleaved UV).
 * Bitrate scales with pixels and frame rate, with a lower per-pixel factor
 * for HEVC than for H.264.
 *
 * Timestamps are forced to increase strictly. An optional audio track is
 * copied from the source, read in lockstep with the encoded timeline.
 */
public final class VideoWriter implements AutoCloseable {
    public final int width, height;
    private final int rotation;
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoTrack = -1, audioTrack = -1;
    private boolean started, closed, useImage = true, audioDone;
    private long lastPts = -1;
    public String codecName = "";

    private MediaExtractor audioExtractor;
    private ByteBuffer audioBuffer;
    private final MediaFormat audioFormat;

    public VideoWriter(Context ctx, Uri audioSrc, File out, int w, int h, float fps, int rotation)
            throws IOException {
        // Rounding down to even keeps the 4:2:0 chroma planes whole, since each chroma sample
        // covers a 2x2 block. For example, 1081 becomes 1080.
        this.width = w & ~1;
        this.height = h & ~1;
        this.rotation = rotation;

        long pixels = (long) width * height;
        // Bits per pixel per frame: lower for HEVC than for H.264.
        String[] mimes = { MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AVC };
        MediaCodec codec = null;
        IOException lastFail = null;

        for (String mime : mimes) {
            double factor = mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) ? 0.10 : 0.16;
            // The rate is pixels times fps (at least 24) times the factor, kept within 3 to 120
            // Mbit/s. For example, 1920x1080 at 30 fps gives 6,220,800 for HEVC and 9,953,280 for
            // H.264.
            long bitrate = (long) Math.max(3_000_000,
                    Math.min(120_000_000,
                            pixels * Math.max(24f, fps) * factor));
            MediaFormat fmt = MediaFormat.createVideoFormat(mime, width, height);
            fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);
            fmt.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, Math.round(fps)));
            fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            fmt.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            fmt.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                    MediaFormat.COLOR_STANDARD_BT709);
            fmt.setInteger(MediaFormat.KEY_COLOR_RANGE,
                    MediaFormat.COLOR_RANGE_LIMITED);

            // Pick an encoder for this format from the regular codec list.
            try {
                MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                String codecNameQuery = list.findEncoderForFormat(fmt);
                // This continue moves on to the next mime, so H.264 is tried only when no HEVC
                // encoder is found or the HEVC setup throws.
                if (codecNameQuery == null) continue;

                // Clamp bitrate and frame rate to what the chosen codec reports.
                try {
                    MediaCodecInfo ci = null;
                    for (MediaCodecInfo c :
                            new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                        if (c.getName().equals(codecNameQuery)) { ci = c; break; }
                    }
                    if (ci != null) {
                        MediaCodecInfo.VideoCapabilities vc =
                                ci.getCapabilitiesForType(mime).getVideoCapabilities(); //throws on unsupported mime
                        fmt.setInteger(MediaFormat.KEY_BIT_RATE,
                                vc.getBitrateRange().clamp((int) bitrate));
                        int rateWanted = Math.max(1, Math.round(fps));
                        try {
                            Range<Double> sup =
                                    vc.getSupportedFrameRatesFor(width, height);
                            // The frame rate can only be lowered to the reported range, never
                            // raised. A non-positive clamp result keeps the requested rate.
                            int fr = sup.clamp((double) rateWanted).intValue();
                            if (fr <= 0) fr = rateWanted;
                            rateWanted = Math.min(rateWanted, fr);
                        } catch (Exception ignored) { }
                        fmt.setInteger(MediaFormat.KEY_FRAME_RATE, rateWanted);
                    }
                } catch (Exception ignored) { }

                MediaCodec c = MediaCodec.createByCodecName(codecNameQuery);
                try {
                    c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    c.start();
                } catch (Exception e) {
                    c.release();
                    throw e;
                }
                codec = c;
                this.codecName = codecNameQuery;
                break;
            } catch (Exception e) {
                // Only the last failure is kept. If no encoder was found for any mime, lastFail
                // stays null and the generic size message is thrown instead.
                lastFail = new IOException("Encoder: " + e.getMessage());
            }
        }
        if (codec != null) {
            encoder = codec;
        } else {
            throw lastFail != null ? lastFail
                    : new IOException("This phone cannot encode " + width + "x" + height);
        }
        try {
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            try { encoder.stop(); } catch (Exception ignored) {}
            encoder.release();
            throw e;
        }
        if (rotation != 0) muxer.setOrientationHint(rotation);

        MediaFormat af = null;
        if (audioSrc != null) {
            try {
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(ctx, audioSrc, null);
                for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                    MediaFormat f = audioExtractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        af = f;
                        audioExtractor.selectTrack(i);
                        break;
                    }
                }
                if (af != null) {
                    int max = af.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? af.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
                    // The buffer is at least 1 << 20 = 1,048,576 bytes, or the track's max input
                    // size if that is larger. It is reused for every audio sample.
                    audioBuffer = ByteBuffer.allocate(Math.max(max, 1 << 20));
                } else {
                    audioExtractor.release();
                    audioExtractor = null;
                }
            } catch (Exception e) {
                // Any audio setup error drops the audio track, and the video is still written.
                af = null;
                if (audioExtractor != null) audioExtractor.release();
                audioExtractor = null;
            }
        }
        audioFormat = af;
    }

    /**
     * true if an HEVC or AVC encoder on this device advertises support for
     * {@code <width>x<height>} (rounded down to even, in either orientation)
     * at {@code fps}. Also true when the codec list cannot be queried.
     */
    public static boolean canEncode(int width, int height, float fps) {
        width &= ~1;
        height &= ~1;
        // Frame rate for the capability check, capped at 30.
        int fpsI = Math.max(1, Math.min(30, Math.round(fps)));
        try {
            for (MediaCodecInfo ci :
                    new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!ci.isEncoder()) continue;
                for (String mime : ci.getSupportedTypes()) {
                    if (!mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)
                            && !mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                    try {
                        MediaCodecInfo.VideoCapabilities vc =
                                ci.getCapabilitiesForType(mime).getVideoCapabilities();
                        if (vc == null) continue;
                        // Both orientations are tried so that portrait sizes pass on codecs that
                        // only list landscape limits.
                        if (vc.areSizeAndRateSupported(width, height, fpsI)
                                || vc.areSizeAndRateSupported(height, width, fpsI)) {
                            return true;
                        }
                    } catch (Exception ignored) { }
                }
            }
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    /** Encodes one frame. argb is row-major, stride elements per row. */
    public void writeFrame(int[] argb, int stride, long ptsUs) throws IOException {
        // A frame's timestamp has to be larger than the preceding one.
        ptsUs = Math.max(lastPts + 1, ptsUs);
        lastPts = ptsUs;
        int in;
        while ((in = encoder.dequeueInputBuffer(20_000)) < 0) drain(false);

        if (useImage) {
            Image img = encoder.getInputImage(in);
            if (img != null) {
                fill(img, argb, stride);
                img.close();
                // This is the YUV 4:2:0 frame size. 1920x1080 gives 3,110,400 bytes.
                encoder.queueInputBuffer(in, 0, width * height * 3 / 2, ptsUs, 0);
            } else {
                // After one missing Image, this frame and every later frame use the ByteBuffer
                // path with the same input index.
                useImage = false;
            }
        }
        if (!useImage) {
            // No input Image: write NV12 (Y plane + interleaved UV) into the raw buffer.
            ByteBuffer buf = encoder.getInputBuffer(in);
            buf.clear();
            fillNv12(buf, argb, stride);
            encoder.queueInputBuffer(in, 0, width * height * 3 / 2, ptsUs, 0);
        }
        drain(false);
        pumpAudio(ptsUs);
    }

    // BT.709 limited-range integer coefficients — no float muls per pixel.
    private static int chromaU(int r, int g, int b) {
        return Img.clamp(128 + ((-26 * r - 87 * g + 112 * b + 128) >> 8));
    }
    private static int chromaV(int r, int g, int b) {
        return Img.clamp(128 + ((112 * r - 102 * g - 10 * b + 128) >> 8));
    }
    /**
     * The result is not clamped here; callers clamp it.
     */
    private static int lumaY(int r, int g, int b) {
        return 16 + ((47 * r + 157 * g + 16 * b + 128) >> 8);
    }

    /**
     * Fills the YUV_420_888 {@link Image}'s 3 planes directly from the ARGB
     * int buffer, honoring each plane's row and pixel stride. Chroma is
     * computed from the average of each 2x2 block.
     */
    private void fill(Image img, int[] argb, int stride) {
        Image.Plane[] pl = img.getPlanes();
        ByteBuffer y = pl[0].getBuffer(), u = pl[1].getBuffer(), v = pl[2].getBuffer();
        int yRow = pl[0].getRowStride(), yPix = pl[0].getPixelStride();
        int uRow = pl[1].getRowStride(), uPix = pl[1].getPixelStride();
        int vRow = pl[2].getRowStride(), vPix = pl[2].getPixelStride();

        // Source rows are stride elements apart, so argb needs at least (height-1)*stride + width
        // elements.
        for (int j = 0; j < height; j++) {
            int si = j * stride, di = j * yRow;
            for (int i = 0; i < width; i++) {
                int c = argb[si + i];
                y.put(di + i * yPix, (byte) Img.clamp(lumaY((c >> 16) & 255, (c >> 8) & 255, c & 255)));
            }
        }
        for (int j = 0; j < height / 2; j++) {
            for (int i = 0; i < width / 2; i++) {
                // i0 is the top-left pixel of the block covering source rows 2j and 2j+1. j and i
                // index the half-resolution chroma sample.
                int i0 = 2 * j * stride + 2 * i;
                int c0 = argb[i0], c1 = argb[i0 + 1], c2 = argb[i0 + stride], c3 = argb[i0 + stride + 1];
                // 2x2 average of ARGB — one colour computation instead of four.
                int r = (((c0 >> 16) & 255) + ((c1 >> 16) & 255)
                        + ((c2 >> 16) & 255) + ((c3 >> 16) & 255) + 2) >> 2;
                int g = (((c0 >> 8) & 255) + ((c1 >> 8) & 255)
                        + ((c2 >> 8) & 255) + ((c3 >> 8) & 255) + 2) >> 2;
                int b = ((c0 & 255) + (c1 & 255) + (c2 & 255) + (c3 & 255) + 2) >> 2;
                u.put(j * uRow + i * uPix, (byte) chromaU(r, g, b));
                v.put(j * vRow + i * vPix, (byte) chromaV(r, g, b));
            }
        }
    }

    /**
     * NV12 fallback for encoders without an input Image: Y plane, then
     * interleaved UV plane, tightly packed. Chroma is taken from the top-left
     * pixel of each 2x2 block.
     */
    private void fillNv12(ByteBuffer buf, int[] argb, int stride) {
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++) {
                int c = argb[j * stride + i];
                // The output is tightly packed with a row stride of width and no padding. The
                // buffer needs at least width*height*3/2 bytes.
                buf.put(j * width + i,
                        (byte) Img.clamp(lumaY((c >> 16) & 255, (c >> 8) & 255, c & 255)));
            }
        int uvBase = width * height;
        for (int j = 0; j < height / 2; j++)
            for (int i = 0; i < width / 2; i++) {
                int i0 = 2 * j * stride + 2 * i;
                int c = argb[i0];
                int r0 = (c >> 16) & 255, g0 = (c >> 8) & 255, b0 = c & 255;
                // Each UV row is width bytes of U,V pairs. For a 4x2 frame, Y takes bytes 0..7,
                // then U0 V0 U1 V1 follow at byte 8.
                buf.put(uvBase + j * width + 2 * i, (byte) chromaU(r0, g0, b0));
                buf.put(uvBase + j * width + 2 * i + 1, (byte) chromaV(r0, g0, b0));
            }
    }

    private void drain(boolean end) throws IOException {
        while (true) {
            // When ending, the loop waits up to 10 ms per poll and keeps polling until the
            // end-of-stream buffer comes out. Otherwise it returns as soon as no output is ready.
            int out = encoder.dequeueOutputBuffer(info, end ? 10_000 : 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                continue;
            }
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Tracks must be added before muxer.start(), so the audio track is added here
                // alongside video, on the first format change.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) {
                    try {
                        audioTrack = muxer.addTrack(audioFormat);
                    } catch (Exception e) {
                        audioTrack = -1;
                        audioDone = true; // drop audio rather than fail the save
                    }
                }
                muxer.start();
                started = true;
            } else if (out >= 0) {
                ByteBuffer b = encoder.getOutputBuffer(out);
                // Codec config buffers are skipped because the output format already carries them.
                // Samples are dropped until the muxer has started.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && info.size > 0 && started) {
                    b.position(info.offset);
                    b.limit(info.offset + info.size);
                    muxer.writeSampleData(videoTrack, b, info);
                }
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(out, false);
                if (eos) return;
            }
        }
    }

    /** Copies source audio up to the given video timestamp, in lockstep. */
    private void pumpAudio(long upToUs) {
        // Audio is copied only after the muxer has started, so nothing is written before the first
        // video format change.
        if (!started || audioExtractor == null || audioDone || audioTrack < 0) return;
        try {
            MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
            while (true) {
                long t = audioExtractor.getSampleTime();
                if (t < 0) { audioDone = true; return; }
                // Samples stamped exactly at upToUs are still written.
                if (t > upToUs) return;
                audioBuffer.clear();
                int n = audioExtractor.readSampleData(audioBuffer, 0);
                if (n < 0) { audioDone = true; return; }
                // The offset is 0 because readSampleData filled the buffer from position 0.
                ai.set(0, n, t,
                        (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(audioTrack, audioBuffer, ai);
                audioExtractor.advance();
            }
        } catch (Exception e) {
            audioDone = true; // never let a bad source break the save
        }
    }

    public void finish() throws IOException {
        if (closed) return;
        int in;
        while ((in = encoder.dequeueInputBuffer(20_000)) < 0) drain(false);
        // The end-of-stream timestamp is one past the last frame, or 1 when no frame was written.
        encoder.queueInputBuffer(in, 0, 0, Math.max(0, lastPts) + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // Long.MAX_VALUE copies all audio that remains after the video ends.
        pumpAudio(Long.MAX_VALUE);
        // closed is set only after the encoder has drained. If an earlier step throws, close()
        // still releases everything.
        closed = true;
        try { encoder.stop(); } catch (Exception ignored) {}
        encoder.release();
        // stop() is called only when the muxer was started, since stopping an unstarted MediaMuxer
        // throws.
        try {
            if (started) muxer.stop();
        } finally {
            muxer.release();
            if (audioExtractor != null) audioExtractor.release();
        }
    }

    /**
     * This is the abort path, and it sends no end-of-stream. Each step is guarded on its own so
     * one failure does not skip the remaining releases.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        try { encoder.stop(); } catch (Exception ignored) {}
        try { encoder.release(); } catch (Exception ignored) {}
        try { if (started) muxer.stop(); } catch (Exception ignored) {}
        try { muxer.release(); } catch (Exception ignored) {}
        try { if (audioExtractor != null) audioExtractor.release(); } catch (Exception ignored) {}
    }
}
