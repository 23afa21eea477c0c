/*
 * Draws two bitmaps split by a vertical divider the user drags. The left image shows left of the
 * divider and the right image right of it, both fitted into one centered rectangle sized from the
 * left bitmap, or from the right one if left is null. Touch updates split, set replaces bitmaps
 * and labels, and each change triggers a redraw. Pill labels sit at the top corners, and a round
 * knob with two chevrons marks the divider.
 */
package com.raldelor.sharp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public final class CompareView extends View {
    private Bitmap left;
    private Bitmap right;
    private String leftLabel = "ORIGINAL";
    private String rightLabel = "ENHANCED";
    /**
     * Divider position as a fraction of the drawn image width; touches keep it within [0.02,
     * 0.98].
     */
    private float split = .5f;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Image rectangle computed in onDraw and read by onTouchEvent; it stays empty until the first
     * draw with a bitmap.
     */
    private final RectF dst = new RectF();
    private float pulse = 0;

    public CompareView(Context c) {
        super(c);
        line.setColor(0xffffffff);
        line.setStrokeWidth(Ui.dp(c, 2));
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(Ui.dp(c, 11));
        textPaint.setFakeBoldText(true);
        textPaint.setLetterSpacing(.12f);
    }

    public void set(Bitmap l, Bitmap r, String ll, String rl) {
        left = l;
        right = r;
        leftLabel = ll;
        rightLabel = rl;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        backgroundPaint.setColor(0xff000000);
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        // Both bitmaps are stretched into the same rectangle sized from ref, so a second bitmap of
        // different size is scaled to match.
        Bitmap ref = left != null ? left : right;
        if (ref == null) return;
        // Fit-inside scale: a 1080x1920 view with a 2000x1000 bitmap gives min(0.54, 1.92) = 0.54,
        // so the image is drawn at 1080x540 with its top at y 690.
        float scale = Math.min(w / ref.getWidth(), h / ref.getHeight());
        float dw = ref.getWidth() * scale;
        float dh = ref.getHeight() * scale;
        dst.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        float splitX = dst.left + dst.width() * split;
        if (left != null) {
            canvas.save();
            // Clipping each draw to its side of splitX keeps both full images aligned pixel for
            // pixel while showing only one half of each.
            canvas.clipRect(dst.left, dst.top, splitX, dst.bottom);
            canvas.drawBitmap(left, null, dst, bitmapPaint);
            canvas.restore();
        }
        if (right != null) {
            canvas.save();
            canvas.clipRect(splitX, dst.top, dst.right, dst.bottom);
            canvas.drawBitmap(right, null, dst, bitmapPaint);
            canvas.restore();
        }
        // The left label is drawn whenever any bitmap exists, but the right label only when right
        // is set.
        label(canvas, leftLabel, dst.left + Ui.dp(getContext(), 10), dst.top + Ui.dp(getContext(), 10), true);
        if (right != null) label(canvas, rightLabel, dst.right - Ui.dp(getContext(), 10), dst.top + Ui.dp(getContext(), 10), false);
        canvas.drawLine(splitX, dst.top, splitX, dst.bottom, line);
        float cy = (dst.top + dst.bottom) / 2;
        float kr = Ui.dp(getContext(), 20);
        Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        knob.setColor(0x338b5cf6);
        // A translucent halo 6dp wider than the knob is drawn beneath the opaque disc.
        canvas.drawCircle(splitX, cy, kr + Ui.dp(getContext(), 6), knob);
        knob.setColor(0xff15151d);
        canvas.drawCircle(splitX, cy, kr, knob);
        knob.setColor(0xffffffff);
        knob.setStyle(Paint.Style.STROKE);
        knob.setStrokeWidth(Ui.dp(getContext(), 2));
        knob.setStrokeCap(Paint.Cap.ROUND);
        float k = Ui.dp(getContext(), 5);
        // Each chevron's tip sits 1.6k from the divider and its open ends 0.4k from it, so the two
        // point away from each other.
        Path leftArrow = new Path();
        leftArrow.moveTo(splitX - k * .4f, cy - k);
        leftArrow.lineTo(splitX - k * 1.6f, cy);
        leftArrow.lineTo(splitX - k * .4f, cy + k);
        Path rightArrow = new Path();
        rightArrow.moveTo(splitX + k * .4f, cy - k);
        rightArrow.lineTo(splitX + k * 1.6f, cy);
        rightArrow.lineTo(splitX + k * .4f, cy + k);
        canvas.drawPath(leftArrow, knob);
        canvas.drawPath(rightArrow, knob);
    }

    private void label(Canvas canvas, String text, float x, float y, boolean leftSide) {
        float w = textPaint.measureText(text);
        float pad = Ui.dp(getContext(), 8);
        float h = Ui.dp(getContext(), 24);
        // For the right side x arrives as the pill's right edge, so it is shifted left by the full
        // pill width.
        if (!leftSide) x = x - w - pad * 2;
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0x99000000);
        canvas.drawRoundRect(x, y, x + w + pad * 2, y + h, h / 2, h / 2, bg);
        // Moving the baseline 0.35 of the text size below the pill's middle roughly centers
        // capital letters vertically.
        canvas.drawText(text, x + pad, y + h / 2 + textPaint.getTextSize() * .35f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Before a bitmap has been drawn the rectangle is empty, so touches are consumed without
        // moving the divider, and this also avoids dividing by zero.
        if (dst.width() <= 0) return true;
        // Stops the parent from taking over the gesture, so a drag inside a scrolling container
        // keeps moving the divider.
        getParent().requestDisallowInterceptTouchEvent(true);
        // With dst.left 0 and width 1000, a touch at x 500 gives 0.5, and a touch at -20 clamps to
        // 0.02.
        split = Math.max(.02f, Math.min(.98f, (e.getX() - dst.left) / dst.width()));
        invalidate();
        return true;
    }
}
