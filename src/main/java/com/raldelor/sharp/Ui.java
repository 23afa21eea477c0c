/*
 * Provides static factories that build the screens' views in code: a padded vertical column, a
 * text line of a given size and colour, and a button with its click handler. dp turns
 * density-independent sizes into pixels for the padding.
 */
package com.raldelor.sharp;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Helpers shared by the screens. */
public final class Ui {
    private Ui() {}

    /** Density-independent pixels to pixels. */
    public static int dp(Context c, float v) {
        // For example, 16 dp at density 2.0 is 32 px, and 4.5 px would round up to 5.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** A vertical column with the screens' padding. */
    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        return l;
    }

    public static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setPadding(0, dp(c, 4), 0, dp(c, 4));
        return t;
    }

    public static Button button(Context c, String label, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(label);
        b.setOnClickListener(click);
        return b;
    }
}
