/*
 * Sets up a base activity that paints the status bar, navigation bar and root FrameLayout one
 * near-black color and pads the root by the system-bar insets. Subclasses put content in through
 * show, which needs onCreate to have set root first.
 */
package com.raldelor.sharp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public abstract class Base extends Activity {
    protected FrameLayout root;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window w = getWindow();
        w.setStatusBarColor(0xff050507);
        w.setNavigationBarColor(0xff050507);
        w.getDecorView().setSystemUiVisibility(0);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff050507);
        // Top and bottom padding follow the system-bar insets, so content sits between the bars,
        // and returning the insets unconsumed lets them pass on to child views.
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(0, i.getInsets(WindowInsets.Type.systemBars()).top, 0, i.getInsets(WindowInsets.Type.systemBars()).bottom); return i; });
        setContentView(root);
    }

    protected void show(View v) {
        // Only one view fills root at a time, because each call clears what was there before.
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    protected int dp(float v) { return Ui.dp(this, v); }
}
