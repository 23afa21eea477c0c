/*
 * Checks, without a device, the pixel, mask, tracking, formatting and upscaling helpers that the
 * processing jobs use. Each test builds small synthetic frames as opaque ARGB ints, using seeded
 * Random textures so that every run sees the same pixels, and then asserts exact values. The
 * Esrgan tests load the model through a path relative to the working directory, so they must run
 * from the project root. One test changes the default Locale and restores it in a finally block,
 * so the other tests keep the default.
 */
package com.raldelor.sharp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.junit.Test;

/** The rules that the jobs rest on, outside the phone. */
public class ProcessingTest {
    /**
     * Packs v into an opaque pixel with equal R, G and B, so reading back with & 255 gives v;
     * gray(100) is 0xff646464.
     */
    private static int gray(int v) { return 0xff000000 | v << 16 | v << 8 | v; }

    private static int[] fill(int n, int color) {
        int[] p = new int[n];
        Arrays.fill(p, color);
        return p;
    }

    @Test
    public void resizeKeepsFlatColoursAndSizes() {
        int c = 0xff336699;
        int[] src = fill(40 * 30, c);
        int[] down = Img.resize(src, 40, 30, 13, 7);
        assertEquals(13 * 7, down.length);
        for (int p : down) assertEquals(c, p);
        int[] up = Img.resize(src, 40, 30, 97, 61);
        assertEquals(97 * 61, up.length);
        for (int p : up) assertEquals(c, p);
        // When the size does not change, resize returns the very same array, not a copy.
        assertSame(src, Img.resize(src, 40, 30, 40, 30));
    }

    @Test
    public void unsharpIgnoresNoiseLevelStepsAndSharpensEdges() {
        int w = 16, h = 4;
        int[] faint = new int[w * h], edge = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            // Both frames have a step at column 8: a faint one from 100 to 104 and a strong one
            // from 50 to 200.
            faint[i] = gray(i % w < 8 ? 100 : 104);
            edge[i] = gray(i % w < 8 ? 50 : 200);
        }
        int[] before = faint.clone();
        Img.unsharp(faint, w, h, .35f);
        assertArrayEquals("a step of 4 blurs by at most 2, which coring drops", before, faint);
        Img.unsharp(edge, w, h, .35f);
        // The pixels either side of the strong edge overshoot: column 7 drops below 50 and column
        // 8 rises above 200.
        assertTrue((edge[7] & 255) < 50);
        assertTrue((edge[8] & 255) > 200);
        // Columns 2 and 13 stay exact, so the sharpening does not reach that far from the edge.
        assertEquals(50, edge[2] & 255);
        assertEquals(200, edge[13] & 255);
    }

    @Test
    public void dilateGrowsASquareOfTheRadius() {
        boolean[] m = new boolean[9 * 9];
        // A single set pixel at (4,4); with radius 2 it must grow into the 5x5 square from (2,2)
        // to (6,6).
        m[4 * 9 + 4] = true;
        boolean[] d = Cleaner.dilate(m, 9, 9, 2);
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                assertEquals(x + "," + y, Math.abs(x - 4) <= 2 && Math.abs(y - 4) <= 2, d[y * 9 + x]);
        boolean[] same = Cleaner.dilate(m, 9, 9, 0);
        assertArrayEquals(m, same);
        // Radius 0 still returns a fresh array with equal contents.
        assertTrue(same != m);
    }

    /** A textured 320x180 frame with a dark 30 px patch whose left edge is at x. */
    private static int[] patchFrame(int x) {
        Random r = new Random(3);
        int[] p = new int[320 * 180];
        for (int i = 0; i < p.length; i++) p[i] = gray(110 + r.nextInt(30));
        // The dark patch covers rows 75 to 104 and columns x to x+29; the texture uses the same
        // seed on every call, so only the patch moves between frames.
        for (int y = 75; y < 105; y++) Arrays.fill(p, y * 320 + x, y * 320 + x + 30, gray(20));
        return p;
    }

    @Test
    public void trackerFollowsAMovingPatchBothWaysAndStaysStillWhenOff() {
        byte[] mask = new byte[320 * 180];
        int anchor = 4, step = 5;
        // The anchor frame has its patch at 100+4*5=120, so the mask covers columns 118 to 151 and
        // rows 73 to 106, a 2 px margin around the patch.
        for (int y = 73; y < 107; y++) Arrays.fill(mask, y * 320 + 98 + anchor * step, y * 320 + 132 + anchor * step, (byte) 255);
        MaskTracker on = new MaskTracker(mask, 320, 180, 320, 180, true);
        byte[][] gray = new byte[10][];
        for (int i = 0; i < gray.length; i++) gray[i] = on.smallGray(patchFrame(100 + i * step), 320, 180);
        int[][] off = on.trackAll(gray, anchor);
        for (int i = 0; i < gray.length; i++) {
            // Offsets are measured from the anchor frame: frame 0 expects -20 and frame 9 expects
            // +25.
            assertEquals("x of frame " + i, (i - anchor) * step, off[i][0]);
            assertEquals("y of frame " + i, 0, off[i][1]);
        }
        // With the last constructor flag false, every offset is zero.
        int[][] still = new MaskTracker(mask, 320, 180, 320, 180, false).trackAll(gray, anchor);
        for (int[] o : still) assertArrayEquals(new int[]{0, 0}, o);
    }

    @Test
    public void maskToCodedTurnsTheDisplayMaskBack() {
        byte[] disp = {1, 2, 3, 4, 5, 6};   // 3 wide, 2 high
        int[] dims = new int[2];
        // At 90 degrees the 3x2 display rows [1,2,3],[4,5,6] become the 2x3 coded rows
        // [3,6],[2,5],[1,4], and dims receives the coded width and height.
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, Frames.maskToCoded(disp, 3, 2, 90, dims));
        assertArrayEquals(new int[]{2, 3}, dims);
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, Frames.maskToCoded(disp, 3, 2, 180, dims));
        assertArrayEquals(new int[]{3, 2}, dims);
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, Frames.maskToCoded(disp, 3, 2, 270, dims));
        assertArrayEquals(new int[]{2, 3}, dims);
        // -90 gives the same result as 270.
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, Frames.maskToCoded(disp, 3, 2, -90, dims));
    }

    @Test
    public void fmtBoundaries() {
        // eta takes milliseconds and drops the fraction, so 59,999 shows as 59 sec.
        assertEquals("59 sec", Fmt.eta(59_999));
        assertEquals("1 min 0 sec", Fmt.eta(60_000));
        assertEquals("59 min 59 sec", Fmt.eta(3_599_999));
        assertEquals("1 h 0 min", Fmt.eta(3_600_000));
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // Below 1 MiB the size shows whole KB, dropping the fraction; below 1 GiB it shows MB
            // with one decimal, so one byte short of a GiB reads 1024.0 MB.
            assertEquals("0 KB", Fmt.size(1023));
            assertEquals("1023 KB", Fmt.size(1_048_575));
            assertEquals("1.0 MB", Fmt.size(1_048_576));
            assertEquals("1024.0 MB", Fmt.size(1_073_741_823));
            assertEquals("1.00 GB", Fmt.size(1_073_741_824));
        } finally {
            Locale.setDefault(was);
        }
        // The cases sit on either side of a long side of 3840, 2500, 1900 and 1200; 1080x2499
        // shows that a portrait frame is judged by its long side.
        assertEquals("3840×2160 · 4K", Fmt.res(3840, 2160));
        assertEquals("3799×2000 · 2K", Fmt.res(3799, 2000));
        assertEquals("2500×1400 · 2K", Fmt.res(2500, 1400));
        assertEquals("1080×2499 · 1080p", Fmt.res(1080, 2499));
        assertEquals("1900×1000 · 1080p", Fmt.res(1900, 1000));
        assertEquals("1899×1000 · 720p", Fmt.res(1899, 1000));
        assertEquals("1200×700 · 720p", Fmt.res(1200, 700));
        assertEquals("1199×700 · SD", Fmt.res(1199, 700));
    }

    private static Esrgan esrgan() throws Exception {
        return new Esrgan(Files.readAllBytes(Paths.get("src/main/assets/esrgan.onnx")), 2);
    }

    @Test
    public void targetSizeFitsTheLongSideAndRoundsUpToEven() {
        assertArrayEquals(new int[]{1920, 1080}, FrameEnhancer.targetSize(1280, 720, 1920));
        assertArrayEquals(new int[]{720, 1280}, FrameEnhancer.targetSize(1080, 1920, 1280));
        // 360*1280/641 is about 718.9, and the result is 720, an even height.
        assertArrayEquals(new int[]{1280, 720}, FrameEnhancer.targetSize(641, 360, 1280));
    }

    @Test
    public void levelsStretchAMidRangeFrameAndLeaveAFlatOneAlone() throws Exception {
        try (Esrgan model = esrgan()) {
            int w = 64, h = 32;
            int[] frame = new int[w * h];
            for (int i = 0; i < frame.length; i++) frame[i] = gray(i % w < w / 2 ? 60 : 190);
            FrameEnhancer fe = new FrameEnhancer(model, w, h, 192, FrameEnhancer.NATURAL);
            // Here targetSize would give 192x96, so row 48, columns 20 and 170, fall in the dark
            // and the bright half.
            int[] out = fe.process(frame, w, h, null);
            // gain 1.12 around the pivot 125
            assertEquals(52, out[48 * fe.outW + 20] & 255);
            assertEquals(197, out[48 * fe.outW + 170] & 255);

            int[] flat = new int[w * h];
            for (int i = 0; i < flat.length; i++) flat[i] = gray(i % w < w / 2 ? 100 : 130);
            out = new FrameEnhancer(model, w, h, 192, FrameEnhancer.NATURAL).process(flat, w, h, null);
            // A frame spanning only 100 to 130 comes out unchanged, with no stretch.
            assertEquals(100, out[48 * fe.outW + 20] & 255);
            assertEquals(130, out[48 * fe.outW + 170] & 255);
        }
    }

    @Test
    public void esrganTilesWithoutSeamsAndStopsWhenProgressSaysNo() throws Exception {
        int w = 300, h = 200;
        int[] src = new int[w * h];
        Random r = new Random(1);
        for (int i = 0; i < src.length; i++) src[i] = 0xff000000 | r.nextInt(0x1000000);
        try (Esrgan model = esrgan()) {
            List<Float> seen = new ArrayList<>();
            int[] big = model.up4(src, w, h, (f, what) -> seen.add(f));
            // The lambda returns true from add, so up4 carries on; it reports six times and the
            // last value is 1.
            assertEquals(6, seen.size());
            assertEquals(1f, seen.get(5), 0f);
            for (int y = 0; y < h * 4; y++)
                for (int x = 0; x < w * 4; x++)
                    if (big[y * w * 4 + x] != src[y / 4 * w + x / 4]) throw new AssertionError("differs at " + x + "," + y);
            // A callback that returns false makes up4 stop and return null.
            assertNull(model.up4(src, w, h, (f, what) -> false));
        }
    }
}
