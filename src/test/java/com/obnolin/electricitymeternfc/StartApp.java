/*
 * Starts MainActivity under Robolectric and draws its window into a PNG file; it asserts nothing
 * and fails only if start, drawing or writing fails. The qualifiers fix a 360 × 720 dp screen at
 * xhdpi, which gives a 720 × 1440 pixel image. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.obnolin.electricitymeternfc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnolin.electricitymeternfc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app under Robolectric (its host here) and saves MainActivity's window as target/start.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the looper runs posted work first, so the picture shows the settled screen.
        shadowOf(getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory and needs an existing "target" folder.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
