package com.pellarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pellarex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the backend stand-in comes up, the launcher activity starts, and the
 * first screen it shows is printed and saved to target/screenshots/start.png. Not a test: run it by
 * name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTest {

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // A launcher that hands off (for example to login when no token is stored) finishes
        // itself. Only in that case is the started intent rebuilt as its own activity, so the
        // output shows what a user would land on.
        if (shown.isFinishing() && next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
        }
        settle();
        System.out.println("== " + shown.getClass().getSimpleName() + " (backend stand-in on port " + backend.port() + ")");
        System.out.println(screen(shown));
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. It holds real pixels only because the
        // class runs in NATIVE graphics mode.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        // Creates target/screenshots on the first run; an existing directory is left as is.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
