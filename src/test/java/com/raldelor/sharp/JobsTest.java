/*
 * Drives MainActivity under Robolectric at a fixed screen size. Each test launches it, picks a
 * 320×180, 30-frame, 30 fps clip, clicks views found by their text, and checks the screens, Job's
 * fields and the written output. The worker runs on its own thread, so finish sleeps until
 * Job.active clears, then advances the main looper so the progress poll moves on. Job is static,
 * so reset restores its fields before each test.
 */
package com.raldelor.sharp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each job as a user runs it, through MainActivity on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class JobsTest {
    /**
     * 30 frames at 30 fps is one second, the length the home screen prints.
     */
    private static final int W = 320, H = 180, FRAMES = 30, FPS = 30;
    private MainActivity a;

    @Before
    public void reset() {
        Job.active = Job.cancel = false;
        Job.src = null;
        Job.mode = Job.error = Job.doneId = "";
        // These defaults are what the enhance screen is expected to show checked.
        Job.strength = FrameEnhancer.BALANCED;
        Job.longSide = 1920;
        Job.seedUs = 0;
        Job.track = true;
    }

    private void launchAndPick(String name) {
        // setup takes the activity through create, start and resume, so onCreate builds the first
        // screen.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Pick a video");
        Start.pick(a, StandInPhone.addClip(a, name, W, H, 0, FRAMES, FPS));
    }

    private void click(String text) {
        View v = Start.find(a, text);
        assertNotNull("no view shows " + text, v);
        // Checking isEnabled first stops a test from clicking what a user could not.
        assertTrue(text + " is disabled", v.isEnabled());
        v.performClick();
        // Running the main looper's pending tasks puts the screen the click builds in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(String text) { return Start.find(a, text) != null; }

    /** Waits for the worker, reads its output back as the phone would, then lets the screens poll. */
    private void finish() throws Exception {
        while (Job.active) Thread.sleep(20);
        if (!Job.doneId.isEmpty()) StandInPhone.readBack(Job.doneId);
        // One second of looper time covers several 250 ms polls, enough for the poll to see the
        // ended job and change screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A pixel counts as red when its red channel is above 170 and its green and blue channels are
     * below 90.
     */
    private static boolean red(int p) { return (p >> 16 & 255) > 170 && (p >> 8 & 255) < 90 && (p & 255) < 90; }

    private static int redCount(Bitmap b) {
        int n = 0;
        for (int p : Frames.pixels(b)) if (red(p)) n++;
        return n;
    }

    /**
     * These are the .mp4 files in the app's files directory, where Worker writes its outputs.
     */
    private String[] outputs() { return a.getFilesDir().list((d, n) -> n.endsWith(".mp4")); }

    @Test
    public void startOpensHomeAndTheProgressScreenWhileAJobRuns() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows("Pick a video"));
        // With Job.active set, a new activity opens on the progress screen showing Job.title.
        Job.active = true;
        Job.title = "Enhancing clip";
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows("Enhancing clip"));
        assertTrue(shows("Cancel"));
        Job.active = false;
    }

    @Test
    public void pickShowsTheVideoAndAnUnreadablePickShowsAMessage() {
        launchAndPick("beach.mp4");
        assertTrue(shows("beach.mp4"));
        assertTrue(shows("320×180 · SD  ·  1 sec"));
        assertEquals(Uri.parse("content://" + StandInPhone.AUTHORITY + "/beach.mp4"), Job.src);
        Bitmap screen = Start.screen(a);
        // More than 1000 red pixels on screen show that the preview frame was drawn.
        assertTrue("the preview frame shows", redCount(screen) > 1000);

        click("Pick a video");
        // Reading Info fails for this text document, so the home screen shows its message.
        Start.pick(a, Uri.parse("content://" + StandInPhone.AUTHORITY + "/notes.txt"));
        assertTrue(shows("This file is not a video that the phone can read."));
    }

    @Test
    public void enhanceWritesTheChosenSizeWithTheSourcesContent() throws Exception {
        StandInPhone.installEncoder();
        launchAndPick("clip.mp4");
        click("Enhance");
        assertTrue(((CompoundButton) Start.find(a, "Balanced")).isChecked());
        assertTrue(((CompoundButton) Start.find(a, "1920×1080 · 1080p")).isChecked());
        // 3840×2160 is above what the installed encoder accepts, so its choice is disabled.
        assertFalse("past the encoder's cap", Start.find(a, "3840×2160 · 4K").isEnabled());
        click("Sharp");
        click("1280×720 · 720p");
        click("Start");
        finish();
        assertEquals(FrameEnhancer.SHARP, Job.strength);
        // Frame 15 of the output is read at 500,000 µs.
        Bitmap out = Frames.at(Job.doneId, Worker.frameUs(FRAMES / 2, FPS));
        assertEquals(1280, out.getWidth());
        assertEquals(720, out.getHeight());
        // The square's centre x in the source is scaled by 4, the ratio of 1280 to 320. y 360 is
        // the middle of 720.
        int x = (StandInPhone.squareX(W, FRAMES / 2, FRAMES) + StandInPhone.SQUARE / 2) * 4;
        assertTrue("the square is where the source has it", red(out.getPixel(x, 360)));
        assertFalse(red(out.getPixel(40, 40)));
    }

    @Test
    public void removeWithTrackingTakesTheSquareOutOfEveryFrame() throws Exception {
        StandInPhone.installEncoder();
        launchAndPick("clip.mp4");
        click("Remove object");
        // Start stays disabled until the mask has paint.
        assertFalse(Start.find(a, "Start").isEnabled());
        int seed = 10;
        ((SeekBar) find(SeekBar.class, 0)).setProgress(seed);
        Start.screen(a);
        MaskView mask = find(MaskView.class, 0);
        // s fits 320×180 into the mask view, and a frame point x maps to view x as left + x × s.
        float s = Math.min(mask.getWidth() / (float) W, mask.getHeight() / (float) H);
        // A brush half the square's side, moved zigzag over it: a mask a little past its edges.
        ((SeekBar) find(SeekBar.class, 1)).setProgress(Math.round(StandInPhone.SQUARE / 2f * s));
        float left = (mask.getWidth() - W * s) / 2, top = (mask.getHeight() - H * s) / 2;
        // The stroke starts 5 px inside the square's top-left corner at the seed frame, with the
        // square centred vertically.
        int x0 = StandInPhone.squareX(W, seed, FRAMES) + 5, y0 = (H - StandInPhone.SQUARE) / 2 + 5;
        long t = SystemClock.uptimeMillis();
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + x0 * s, top + y0 * s, 0));
        // The stroke moves down in 5-px rows to 30 px and visits both ends of each row in
        // alternating order, 0 and 30 px across, giving a zigzag.
        for (int row = 0; row <= 30; row += 5)
            for (int side = 0; side <= 1; side++)
                mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                    left + (x0 + (row / 5 % 2 == side ? 0 : 30)) * s, top + (y0 + row) * s, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + x0 * s, top + (y0 + 30) * s, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton) Start.find(a, "Track motion")).isChecked());
        click("Start");
        finish();
        // frameUs(10, 30) = 333,333 µs.
        assertEquals(Worker.frameUs(seed, FPS), Job.seedUs);
        // The square's x depends on the frame index, so every output frame is checked, not only
        // the seed frame.
        for (int i = 0; i < FRAMES; i++)
            assertEquals("red left in frame " + i, 0, redCount(Frames.at(Job.doneId, Worker.frameUs(i, FPS))));
    }

    @Test
    public void progressShowsTheStageAndCancelLeavesNoOutput() throws Exception {
        StandInPhone.installEncoder();
        launchAndPick("clip.mp4");
        click("Enhance");
        click("Start");
        assertTrue(Job.active);
        assertTrue(shows("Cancel"));
        // 300 ms of looper time lets the 250 ms poll run again after its first draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        boolean stageShown = false;
        for (String stage : Job.ENHANCE_STAGES) stageShown |= shows(stage);
        assertTrue("a stage name shows", stageShown);
        boolean percentShown = false;
        // Any value from 0% to 100% passes, since the shown value depends on how far the worker
        // has got.
        for (int p = 0; p <= 100; p++) percentShown |= shows(p + "%");
        assertTrue("the percent shows", percentShown);
        click("Cancel");
        finish();
        // After a cancel, home returns with no doneId and no .mp4 left behind.
        assertTrue(shows("Pick a video"));
        assertEquals("", Job.doneId);
        assertEquals(0, outputs().length);
    }

    @Test
    public void resultShowsTheOriginalAndTheOutputWithItsSize() throws Exception {
        StandInPhone.installEncoder();
        launchAndPick("clip.mp4");
        click("Enhance");
        click("Natural");
        click("1280×720 · 720p");
        click("Start");
        finish();
        assertTrue(shows("Video enhanced"));
        assertTrue(shows(Fmt.size(new File(Job.doneId).length()) + "  ·  1280×720 · 720p"));
        Start.screen(a);
        CompareView compare = find(CompareView.class, 0);
        Bitmap b = Bitmap.createBitmap(compare.getWidth(), compare.getHeight(), Bitmap.Config.ARGB_8888);
        compare.draw(new Canvas(b));
        // y is the view's middle plus half the height of a 320×180 picture at the view's full
        // width, less 4 px.
        int y = b.getHeight() / 2 + b.getWidth() * H / W / 2 - 4;
        // Non-black pixels at one eighth and at seven eighths of the width show an image on each
        // side of the split.
        assertTrue("the original shows left of the split", (b.getPixel(b.getWidth() / 8, y) & 0xffffff) != 0);
        assertTrue("the output shows right of the split", (b.getPixel(b.getWidth() * 7 / 8, y) & 0xffffff) != 0);
        click("Done");
        assertTrue(shows("Pick a video"));
    }

    @Test
    public void aPhoneWithNoEncoderShowsVideoWritersMessage() throws Exception {
        // No encoder is installed here, so the 1080p choice is disabled, yet Start still runs with
        // the 1920 long side set in reset.
        launchAndPick("clip.mp4");
        click("Enhance");
        assertFalse(Start.find(a, "1920×1080 · 1080p").isEnabled());
        click("Start");
        finish();
        // The worker's failure reaches the home screen through Job.error.
        assertTrue(shows("This phone cannot encode 1920x1080"));
        assertNull(Start.find(a, "Cancel"));
        assertEquals(0, outputs().length);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(Class<T> type, int index) {
        java.util.ArrayList<View> all = new java.util.ArrayList<>();
        collect(a.getWindow().getDecorView(), type, all);
        return (T) all.get(index);
    }

    private static void collect(View v, Class<?> type, java.util.List<View> into) {
        // A parent is added before its children, depth first.
        if (type.isInstance(v)) into.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
    }
}
