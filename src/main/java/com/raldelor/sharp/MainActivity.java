/*
 * Builds every screen in code and swaps them with show. The chosen video and the job's settings
 * live in the static Job fields, so they outlive a recreated activity. Picking a document reads
 * its Info. The enhance and remove screens write strength, size, seed time, mask and tracking into
 * Job and call Worker.start. The progress screen then polls Job every 250 ms until the worker
 * clears Job.active. It then moves to the result screen, to home with the error, or to home after
 * a cancel.
 */
package com.raldelor.sharp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/** The app's one activity: home, enhance, remove object, progress and result screens. */
public final class MainActivity extends Base {
    /**
     * This is the request code onActivityResult checks to know that a result came from the video
     * picker.
     */
    private static final int PICK = 1;
    private static final int TEXT = 0xffe8e8ee, DIM = 0xff9a9aa8, ERROR = 0xffff6b6b;
    /**
     * Each entry is a long-side target for the output-size choices; FrameEnhancer.targetSize turns
     * it into a coded width and height.
     */
    private static final int[] LONG_SIDES = {1280, 1920, 2560, 3840};
    private static final String[] STRENGTHS = {"Natural", "Balanced", "Sharp"};

    /**
     * This holds the metadata of Job.src, read on create and on each pick. The Enhance and Remove
     * buttons appear only while it is set, because those screens read it without a null check.
     */
    private Frames.Info info;
    /**
     * This is the progress screen's polling task. showHome and showResult null it, and a task that
     * no longer matches this field stops, so an old poll never redraws a newer screen.
     */
    private Runnable poll;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Job.src != null) {
            // A video kept in Job from an earlier activity is read again, and one that can no
            // longer be read is forgotten.
            try { info = Frames.info(this, Job.src); } catch (RuntimeException e) { Job.src = null; }
        }
        // A running job opens straight on its progress screen, so a recreated activity resumes
        // polling.
        if (Job.active) showProgress(); else showHome(null);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes, a cancelled picker and a result with no URI are all ignored.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // Info is read before Job.src is set, so an unreadable pick keeps the previous video
            // and its info.
            info = Frames.info(this, uri);
        } catch (RuntimeException e) {
            showHome("This file is not a video that the phone can read.");
            return;
        }
        Job.src = uri;
        Job.srcName = info.name;
        showHome(null);
    }

    /** Width and height as the video is shown, after its rotation. */
    private int[] shown(int w, int h) {
        // For example, a 1920×1080 coded video with rotation 90 shows as 1080×1920, while
        // rotations 0 and 180 keep the order.
        return info.rotation % 180 == 0 ? new int[]{w, h} : new int[]{h, w};
    }

    /**
     * A positive Job.targetFps overrides the source rate. Worker.run applies the same rule, so
     * frame counts here match the worker's.
     */
    private float fps() { return Job.targetFps > 0 ? Job.targetFps : info.fps; }

    /** The source's frame at t, turned as shown and fitted for the screen. */
    private Bitmap shownFrame(long t) {
        Bitmap b = Frames.at(this, Job.src, t);
        return b == null ? null : Frames.fit(Frames.rotate(b, info.rotation), 960);
    }

    private void showHome(String message) {
        // Nulling poll makes any queued progress poll stop.
        poll = null;
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, "Sharp", 26, TEXT));
        col.addView(Ui.text(this, "Enhance a video, or remove an object from it.", 14, DIM));
        if (message != null) col.addView(Ui.text(this, message, 14, ERROR));
        col.addView(Ui.button(this, "Pick a video", v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("video/*");
            startActivityForResult(pick, PICK);
        }));
        // The name, size, length, preview and the two job buttons appear only after a readable
        // video is chosen.
        if (Job.src != null && info != null) {
            int[] s = shown(info.w, info.h);
            col.addView(Ui.text(this, Job.srcName, 18, TEXT));
            // Fmt.eta is given milliseconds here, so the duration in microseconds is divided by
            // 1000.
            col.addView(Ui.text(this, Fmt.res(s[0], s[1]) + "  ·  " + Fmt.eta(info.durationUs / 1000), 14, DIM));
            Bitmap preview = shownFrame(0);
            if (preview != null) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(preview);
                iv.setAdjustViewBounds(true);
                col.addView(iv);
            }
            col.addView(Ui.button(this, "Enhance", v -> showEnhance()));
            col.addView(Ui.button(this, "Remove object", v -> showRemove()));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        show(scroll);
    }

    private void showEnhance() {
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, "Enhance", 22, TEXT));
        col.addView(Ui.text(this, "Strength", 14, DIM));
        RadioGroup strength = new RadioGroup(this);
        for (int i = 0; i < STRENGTHS.length; i++) {
            RadioButton r = radio(STRENGTHS[i]);
            final int value = i;
            // A click writes the index into Job.strength at once, so leaving with Back keeps the
            // choice.
            r.setOnClickListener(v -> Job.strength = value);
            strength.addView(r);
            r.setChecked(i == Job.strength);
        }
        col.addView(strength);
        col.addView(Ui.text(this, "Output size", 14, DIM));
        RadioGroup size = new RadioGroup(this);
        for (int side : LONG_SIDES) {
            // Sizes are computed and tested in coded orientation, as the encoder receives them,
            // but labelled as shown. With rotation 90 or 270, a target {w, h} is labelled h×w.
            int[] o = FrameEnhancer.targetSize(info.w, info.h, side);
            int[] s = shown(o[0], o[1]);
            RadioButton r = radio(Fmt.res(s[0], s[1]));
            // A size the phone cannot encode at this rate stays listed but is disabled and faded
            // to 40%.
            r.setEnabled(VideoWriter.canEncode(o[0], o[1], fps()));
            if (!r.isEnabled()) r.setAlpha(.4f);
            r.setOnClickListener(v -> Job.longSide = side);
            size.addView(r);
            // A saved long side that is disabled shows unchecked, but Job.longSide keeps its
            // value, so Start uses it.
            r.setChecked(side == Job.longSide && r.isEnabled());
        }
        col.addView(size);
        col.addView(Ui.button(this, "Start", v -> {
            // Mode and title are set before Worker.start, which reads Job.mode to choose the stage
            // names and the job to run.
            Job.mode = Worker.ENHANCE;
            Job.title = "Enhancing " + Job.srcName;
            Worker.start(this);
            showProgress();
        }));
        col.addView(Ui.button(this, "Back", v -> showHome(null)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        show(scroll);
    }

    private RadioButton radio(String label) {
        RadioButton r = new RadioButton(this);
        r.setText(label);
        r.setTextColor(TEXT);
        return r;
    }

    private void showRemove() {
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, "Paint over the object to remove", 16, TEXT));
        MaskView mask = new MaskView(this);
        col.addView(mask, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // frames is at least one. The seed is capped at the last frame's time: 1 s at 30 fps gives
        // 30 frames, and frameUs(29) = 966,667 µs.
        int frames = Worker.frameCount(info.durationUs, fps());
        Job.seedUs = Math.min(Job.seedUs, Worker.frameUs(frames - 1, fps()));
        TextView at = Ui.text(this, "", 12, DIM);
        SeekBar frame = new SeekBar(this);
        frame.setMax(frames - 1);
        // This turns the seed time back into a slider index: 966,667 µs at 30 fps gives
        // round(29.00001) = 29.
        frame.setProgress(Math.round(Job.seedUs * fps() / 1_000_000f));
        frame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int i, boolean user) {
                // Each slider change moves the seed to that frame's exact time and loads the frame
                // under the mask.
                Job.seedUs = Worker.frameUs(i, fps());
                at.setText("Frame at " + Fmt.eta(Job.seedUs / 1000));
                Bitmap b = shownFrame(Job.seedUs);
                // A frame that cannot be read leaves the previous one on the mask.
                if (b != null) mask.setFrame(b);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // The listener was attached after setProgress, so the first label and frame are set here
        // directly.
        at.setText("Frame at " + Fmt.eta(Job.seedUs / 1000));
        Bitmap first = shownFrame(Job.seedUs);
        if (first != null) mask.setFrame(first);
        col.addView(at);
        col.addView(frame);

        col.addView(Ui.text(this, "Brush size", 12, DIM));
        SeekBar brush = new SeekBar(this);
        brush.setMax(100);
        brush.setProgress(Math.round(mask.brushPx));
        brush.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The brush never goes below 4, even with the slider at 0.
            @Override public void onProgressChanged(SeekBar s, int i, boolean user) { mask.brushPx = Math.max(4, i); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(brush);

        LinearLayout tools = new LinearLayout(this);
        CheckBox eraser = new CheckBox(this);
        eraser.setText("Eraser");
        eraser.setTextColor(TEXT);
        eraser.setOnCheckedChangeListener((b, on) -> mask.eraser = on);
        Button undo = Ui.button(this, "Undo", v -> mask.undo());
        Button redo = Ui.button(this, "Redo", v -> mask.redo());
        Button clear = Ui.button(this, "Clear", v -> mask.clearAll());
        tools.addView(eraser);
        tools.addView(undo);
        tools.addView(redo);
        tools.addView(clear);
        col.addView(tools);

        CheckBox track = new CheckBox(this);
        track.setText("Track motion");
        track.setTextColor(TEXT);
        track.setChecked(Job.track);
        track.setOnCheckedChangeListener((b, on) -> Job.track = on);
        col.addView(track);

        LinearLayout actions = new LinearLayout(this);
        Button start = Ui.button(this, "Start", v -> {
            // The mask and its size are copied into Job only at Start, and the worker reads them
            // later on its own thread.
            Job.mask = mask.exportMask();
            Job.maskW = mask.maskW();
            Job.maskH = mask.maskH();
            Job.mode = Worker.REMOVE;
            Job.title = "Removing an object from " + Job.srcName;
            Worker.start(this);
            showProgress();
        });
        actions.addView(start);
        actions.addView(Ui.button(this, "Back", v -> showHome(null)));
        col.addView(actions);

        // onChange keeps the buttons in step with the mask's history. Start needs painted pixels,
        // and Clear is enabled while any undo or redo history remains.
        mask.onChange = () -> {
            undo.setEnabled(mask.canUndo());
            redo.setEnabled(mask.canRedo());
            clear.setEnabled(mask.canUndo() || mask.canRedo());
            start.setEnabled(mask.hasMask());
        };
        // It runs once here so that the buttons start in the right state before any stroke.
        mask.onChange.run();
        show(col);
    }

    private void showProgress() {
        LinearLayout col = Ui.column(this);
        TextView title = Ui.text(this, Job.title, 20, TEXT);
        TextView stage = Ui.text(this, "", 16, TEXT);
        TextView percent = Ui.text(this, "", 32, TEXT);
        TextView eta = Ui.text(this, "", 14, DIM);
        col.addView(title);
        col.addView(stage);
        col.addView(percent);
        col.addView(eta);
        // Cancel only sets a flag. The worker checks it between frames and in its progress
        // callback, and this screen leaves when Job.active goes false.
        col.addView(Ui.button(this, "Cancel", v -> Job.cancel = true));
        show(col);
        poll = new Runnable() {
            @Override public void run() {
                // A poll that has been replaced or nulled stops here instead of redrawing a screen
                // that is no longer shown.
                if (poll != this) return;
                // Once the job ends, an error takes precedence, then a finished output. A
                // cancelled job has neither and goes home without a message.
                if (!Job.active) {
                    if (!Job.error.isEmpty()) showHome(Job.error);
                    else if (!Job.doneId.isEmpty()) showResult();
                    else showHome(null);
                    return;
                }
                stage.setText(Job.stageName);
                percent.setText(Math.round(Job.progress * 100) + "%");
                // etaMs is -1 until some progress exists. INVISIBLE hides the line but keeps its
                // space, so the layout does not jump.
                eta.setVisibility(Job.etaMs < 0 ? View.INVISIBLE : View.VISIBLE);
                eta.setText("About " + Fmt.eta(Job.etaMs) + " left");
                // The task reposts itself on root every 250 ms until the checks above stop it.
                root.postDelayed(this, 250);
            }
        };
        // The first run draws at once instead of waiting 250 ms.
        poll.run();
    }

    private void showResult() {
        poll = null;
        boolean removed = Worker.REMOVE.equals(Job.mode);
        // A removal is compared at the seed frame the user painted on. An enhancement is compared
        // at the middle frame: for 30 frames at 30 fps that is frame 15, at 500,000 µs.
        long t = removed ? Job.seedUs
            : Worker.frameUs(Worker.frameCount(info.durationUs, fps()) / 2, fps());
        Bitmap out = Frames.at(Job.doneId, t);
        // The output frame is turned by the source's rotation, like the original, so both sides of
        // the comparison face the same way.
        if (out != null) out = Frames.rotate(out, info.rotation);
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, removed ? "Object removed" : "Video enhanced", 22, TEXT));
        CompareView compare = new CompareView(this);
        compare.set(shownFrame(t), out, "ORIGINAL", removed ? "CLEANED" : "ENHANCED");
        col.addView(compare, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // File.length gives 0 for a path that does not exist.
        String size = Fmt.size(new File(Job.doneId).length());
        col.addView(Ui.text(this, out == null ? size : size + "  ·  " + Fmt.res(out.getWidth(), out.getHeight()), 14, DIM));
        col.addView(Ui.text(this, Job.doneId, 12, DIM));
        col.addView(Ui.button(this, "Done", v -> showHome(null)));
        show(col);
    }
}
