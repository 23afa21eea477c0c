/*
 * Under Robolectric, checks the exact bytes VideoWriter writes for a tiny frame and which sizes
 * canEncode accepts with the installed encoder. It then drives MaskView and CompareView with
 * synthetic touch events after laying each out at a fixed size and drawing it once.
 */
package com.raldelor.sharp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encoder's rules and the views' rules on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void videoWriterPacksKnownColoursAsNv12() throws Exception {
        // The encoder is installed before VideoWriter is built, so that the writer chooses it.
        StandInPhone.installEncoder();
        File out = new File(ctx.getFilesDir(), "colours.mp4");
        int white = 0xffffffff, red = 0xffff0000, blue = 0xff0000ff, black = 0xff000000;
        // This builds a 4×2 frame at 30 fps, with no source URI and rotation 0.
        VideoWriter w = new VideoWriter(ctx, null, out, 4, 2, 30, 0);
        assertEquals(StandInPhone.ENCODER, w.codecName);
        // Pixels are row-major: the top row is white, red, blue and black, and the bottom row is
        // all black.
        w.writeFrame(new int[]{white, red, blue, black, black, black, black, black}, 4, 0);
        w.finish();
        // 4×2 pixels give 8 luma bytes plus one U,V pair for each of two 2×2 blocks, 12 bytes in
        // all, which is w × h × 3 / 2.
        byte[] expected = {(byte) 235, 63, 32, 16, 16, 16, 16, 16,   // Y
            127, (byte) 128, (byte) 240, 118};                           // U V of each 2x2 block's top-left
        // The whole file must equal these 12 bytes.
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void canEncodeFollowsThePhonesEncoders() {
        StandInPhone.installEncoder();
        // 1920×1080 passes in either orientation, 2560×1440 and larger fail, and 1281×721 is
        // expected to pass once rounded down to even sides.
        assertTrue(VideoWriter.canEncode(1920, 1080, 30));
        assertTrue("turned", VideoWriter.canEncode(1080, 1920, 30));
        assertTrue("odd sides round down", VideoWriter.canEncode(1281, 721, 30));
        assertFalse(VideoWriter.canEncode(2560, 1440, 30));
        assertFalse(VideoWriter.canEncode(3840, 2160, 30));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event is sent through dispatchTouchEvent with the same down and event time and
        // metaState 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * One move between down and up gives the view a single straight segment.
     */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * The view is measured and laid out at exactly w×h inside a parent and drawn once, so touches
     * arrive at a view with its final size.
     */
    private static View shown(View v, int w, int h) {
        FrameLayout parent = new FrameLayout(v.getContext());
        parent.addView(v);
        parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, w, h);
        v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        return v;
    }

    @Test
    public void maskViewStrokesEraserUndoRedoAndClear() {
        MaskView m = new MaskView(ctx);
        m.setFrame(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        shown(m, 200, 100);   // two view px a frame px
        int[] changes = {0};
        m.onChange = () -> changes[0]++;
        stroke(m, 20, 50, 60, 50);   // frame (10,25) to (30,25), 14 px wide
        byte[] mask = m.exportMask();
        assertEquals(100 * 50, mask.length);
        // The mask is indexed as y × 100 + x. The checks are (20,25) on the stroke, (60,25) past
        // its end and (20,5), 20 px above it.
        assertTrue(mask[25 * 100 + 20] != 0);
        assertEquals(0, mask[25 * 100 + 60]);
        assertEquals(0, mask[5 * 100 + 20]);
        assertTrue(m.hasMask() && m.canUndo() && !m.canRedo());

        m.eraser = true;
        touch(m, MotionEvent.ACTION_DOWN, 40, 50);   // a tap: a dot of the brush at frame (20,25)
        touch(m, MotionEvent.ACTION_UP, 40, 50);
        assertEquals(0, m.exportMask()[25 * 100 + 20]);
        // (11,25) lies on the first stroke but outside the erased dot, so it stays painted.
        assertTrue(m.exportMask()[25 * 100 + 11] != 0);
        assertTrue("eraser strokes don't unset it", m.hasMask());

        // Undo restores the erased dot and redo erases it again, so the tap is one history step.
        m.undo();
        assertTrue(m.exportMask()[25 * 100 + 20] != 0);
        assertTrue(m.canRedo());
        m.redo();
        assertEquals(0, m.exportMask()[25 * 100 + 20]);
        m.undo();
        m.eraser = false;
        // View x 120 to 160 is frame x 60 to 80, so (70,25) becomes painted, and the undone eraser
        // step leaves the redo history.
        stroke(m, 120, 50, 160, 50);
        assertFalse("a new stroke drops the redo history", m.canRedo());
        assertTrue(m.exportMask()[25 * 100 + 70] != 0);

        m.clearAll();
        for (byte b : m.exportMask()) assertEquals(0, b);
        assertFalse(m.hasMask() || m.canUndo() || m.canRedo());
        // There are three strokes, one undo, one redo, a second undo and the clear, so onChange
        // ran 7 times.
        assertEquals(7, changes[0]);
    }

    @Test
    public void compareViewSplitIsClampedOnTouch() {
        Bitmap left = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Red on the left image and blue on the right make the split show as a colour change along
        // one row.
        left.eraseColor(0xffff0000);
        Bitmap right = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        right.eraseColor(0xff0000ff);
        CompareView v = new CompareView(ctx);
        v.set(left, right, "A", "B");
        shown(v, 400, 400);
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

        // x 900 lies far past the 400-px view, yet the left image must still show just inside the
        // right edge.
        touch(v, MotionEvent.ACTION_DOWN, 900, 200);
        v.draw(new Canvas(b));
        assertEquals("past the right edge the split stops at 98%", 0xff0000ff, b.getPixel(398, 396));
        assertEquals(0xffff0000, b.getPixel(380, 396));

        // x -50 pushes the split the other way.
        touch(v, MotionEvent.ACTION_MOVE, -50, 200);
        v.draw(new Canvas(b));
        assertEquals("past the left edge it stops at 2%", 0xffff0000, b.getPixel(2, 396));
        assertEquals(0xff0000ff, b.getPixel(20, 396));
    }
}
