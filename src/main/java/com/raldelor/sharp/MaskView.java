/*
 * Shows a frame bitmap scaled to fit and centred in the view, and keeps an ALPHA_8 mask of the
 * same pixel size into which finger strokes paint white or clear. Strokes are stored in frame
 * pixels, so the mask can always be rebuilt from the kept strokes in `done` by `rebuild`.
 * `rebuild` also fires `onChange`. `onDraw` sets the `dst` rectangle, and touch handling reuses it
 * to map view coordinates back to frame pixels. A committed stroke empties the redo stack
 * `undone`.
 */
package com.raldelor.sharp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Shows the current frame and lets the user paint the object-to-remove mask
 *  with their finger. Maintains a full-resolution alpha mask. Undo/redo are
 *  stroke-based: rebuild re-paints the kept strokes onto a cleared mask. */
public final class MaskView extends View {
    /**
     * Points and size are in frame pixels, so a stroke repaints the same way whatever the view's
     * current scale; erase strokes clear alpha instead of painting.
     */
    public static final class Stroke {
        final ArrayList<float[]> pts = new ArrayList<>();   // frame-px points
        float size;            // brush diameter in frame px
        boolean erase;
    }

    private Bitmap frame;       // current frame bitmap
    private Bitmap mask;        // ALPHA_8, full-res, opaque where selected
    private Canvas maskCanvas;
    private final ArrayList<Stroke> done = new ArrayList<>();
    private final ArrayList<Stroke> undone = new ArrayList<>();
    private Stroke cur;
    /**
     * Converted to frame pixels when a stroke starts, by dividing by the display scale: at scale
     * 0.5 a 28 view-px brush becomes 56 frame px.
     */
    public float brushPx = 28f;     // brush diameter in view px
    public boolean eraser = false;
    public Runnable onChange;

    private final RectF dst = new RectF();
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskView(Context c) {
        super(c);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.WHITE);
        // SRC_IN replaces the mask's colour with the tint but keeps its alpha, so the overlay only
        // shows where the mask is painted.
        overlayPaint.setColorFilter(new PorterDuffColorFilter(0xAA8B5CF6,
                PorterDuff.Mode.SRC_IN));   // tint the mask
    }

    public void setFrame(Bitmap b) {
        // The mask and strokes survive a frame change only when a mask already exists and the size
        // matches, so a selection persists while stepping through same-size frames.
        boolean sameSize = frame != null && mask != null
                && frame.getWidth() == b.getWidth() && frame.getHeight() == b.getHeight();
        frame = b;
        if (!sameSize) {
            mask = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ALPHA_8);
            maskCanvas = new Canvas(mask);
            done.clear(); undone.clear();     // size changed: drop old strokes
        }
        invalidate();
    }

    /**
     * True as soon as any kept stroke paints rather than erases; the mask pixels themselves are
     * not inspected.
     */
    public boolean hasMask() {
        for (Stroke s : done) if (!s.erase) return true;
        return false;
    }
    public boolean canUndo() { return !done.isEmpty(); }
    public boolean canRedo() { return !undone.isEmpty(); }

    public void undo() {
        if (done.isEmpty()) return;
        undone.add(done.remove(done.size() - 1));
        rebuild();
    }
    public void redo() {
        if (undone.isEmpty()) return;
        done.add(undone.remove(undone.size() - 1));
        rebuild();
    }
    public void clearAll() { done.clear(); undone.clear(); rebuild(); }

    /**
     * Clearing first and replaying every kept stroke in order is what lets undo and redo remove or
     * restore a stroke, including erase strokes.
     */
    private void rebuild() {
        if (mask == null) return;
        mask.eraseColor(Color.TRANSPARENT);
        for (Stroke s : done) paintStroke(maskCanvas, s);
        invalidate();
        if (onChange != null) onChange.run();
    }

    private void paintStroke(Canvas c, Stroke s) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(s.size);
        // CLEAR sets covered mask alpha to zero.
        if (s.erase) p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else p.setColor(Color.WHITE);
        // A one-point path draws nothing, so a tap is drawn as a filled circle of the brush
        // diameter.
        if (s.pts.size() == 1) {
            Paint fill = new Paint(p); fill.setStyle(Paint.Style.FILL);
            float[] q = s.pts.get(0);
            c.drawCircle(q[0], q[1], s.size / 2f, fill);
            return;
        }
        Path path = new Path();
        float[] p0 = s.pts.get(0);
        path.moveTo(p0[0], p0[1]);
        for (int i = 1; i < s.pts.size(); i++) { float[] q = s.pts.get(i); path.lineTo(q[0], q[1]); }
        c.drawPath(path, p);
    }

    /** Full-res alpha byte[] (maskW*maskH) of the drawn mask. */
    public byte[] exportMask() {
        // ALPHA_8 stores one byte per pixel, hence a buffer of width times height.
        ByteBuffer bb = ByteBuffer.allocate(mask.getWidth() * mask.getHeight());
        mask.copyPixelsToBuffer(bb);
        return bb.array();
    }
    public int maskW() { return mask.getWidth(); }
    public int maskH() { return mask.getHeight(); }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(Color.BLACK);
        if (frame == null) return;
        float vw = getWidth(), vh = getHeight();
        // Uniform fit scale: a 1920x1080 frame in a 1080x1920 view gives s = 0.5625, a 1080x607.5
        // image with its top at 656.25.
        float s = Math.min(vw / frame.getWidth(), vh / frame.getHeight());
        float w = frame.getWidth() * s, h = frame.getHeight() * s;
        dst.set((vw - w) / 2f, (vh - h) / 2f, (vw + w) / 2f, (vh + h) / 2f);
        c.drawBitmap(frame, null, dst, framePaint);
        if (mask != null) c.drawBitmap(mask, null, dst, overlayPaint);
    }

    /**
     * Inverse of the onDraw mapping, which depends on `dst` from the last draw.
     */
    private float[] toFrame(MotionEvent e) {
        float s = dst.width() / frame.getWidth();
        return new float[]{(e.getX() - dst.left) / s, (e.getY() - dst.top) / s};
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (frame == null || mask == null) return true;
        // Stops an enclosing scroll container from taking over the gesture mid-stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        float s = dst.width() / frame.getWidth();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cur = new Stroke();
                cur.size = brushPx / s;
                cur.erase = eraser;
                cur.pts.add(toFrame(e));
                paintStroke(maskCanvas, cur);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cur == null) return true;
                // One move event can batch several samples; adding them keeps fast strokes from
                // cutting corners.
                for (int i = 0; i < e.getHistorySize(); i++)
                    cur.pts.add(new float[]{
                        (e.getHistoricalX(i) - dst.left) / s,
                        (e.getHistoricalY(i) - dst.top) / s});
                cur.pts.add(toFrame(e));
                // repaint the kept strokes plus the live one from scratch
                mask.eraseColor(Color.TRANSPARENT);
                for (Stroke st : done) paintStroke(maskCanvas, st);
                paintStroke(maskCanvas, cur);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Commit the live stroke, drop the redo history, and rebuild so `onChange` fires.
                if (cur != null) { done.add(cur); undone.clear(); cur = null; rebuild(); }
                return true;
        }
        return true;
    }
}
