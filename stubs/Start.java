/*
 * The start on the stand-in phone: installs StandInPhone, launches MainActivity as the launcher
 * would, answers the system video picker with the stand-in clip, and writes a PNG of the screen
 * to target/start.png. Run: mvn -q test -Dtest=Start
 */
package com.raldelor.sharp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class Start {
    /** Answers the picker that the activity opened with the given data. */
    public static void pick(Activity a, android.net.Uri uri) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text is the given one, or null. */
    public static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** Draws the activity's window as the screen shows it. */
    public static Bitmap screen(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    public static void save(Bitmap b, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void start() throws Exception {
        StandInPhone.installEncoder();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(a, "Pick a video").performClick();
        pick(a, StandInPhone.addClip(a, "beach.mp4", 320, 180, 0, 30, 30));
        save(screen(a), "target/start.png");
    }
}
