package com.raldelor.sharp;

import android.content.Context;

/** Helpers shared by the screens. */
public final class Ui {
    private Ui() {}

    /** Density-independent pixels to pixels. */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
