/*
 * Tests three utilities, each on its own. `transformData` pads data up to whole blocks,
 * `ImageLoaderUtil` sets up its loader lazily and puts images into views, and `LogConfigUtil`
 * configures log4j to write to a file and to logcat. The image test waits on the loader's
 * background threads by polling the main looper.
 */
package com.obnolin.electricitymeternfc;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.obnolin.electricitymeternfc.utils.DemoUtil;
import com.obnolin.electricitymeternfc.utils.ImageLoaderUtil;
import com.obnolin.electricitymeternfc.utils.LogConfigUtil;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DemoUtil, ImageLoaderUtil and LogConfigUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void transformDataPadsToWholeBlocksOfNeedlen() {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        byte[] out = DemoUtil.transformData(data, 128);
        // 300 bytes in blocks of 128 need 3 blocks, 384 bytes, so 84 zero bytes follow the data.
        assertEquals(384, out.length);
        assertArrayEquals(data, Arrays.copyOf(out, 300));
        assertArrayEquals(new byte[84], Arrays.copyOfRange(out, 300, 384));
        // 256 is already 2 × 128, so no extra block is added.
        assertEquals(256, DemoUtil.transformData(new byte[256], 128).length);
        // 41 bytes in blocks of 8 give 6 blocks, 300 in blocks of 200 give 2
        assertEquals(48, DemoUtil.transformData(new byte[41], 8).length);
        byte[] wide = DemoUtil.transformData(data, 200);
        assertEquals(400, wide.length);
        assertArrayEquals(data, Arrays.copyOf(wide, 300));
    }

    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        // This returns null while the view shows nothing or shows a drawable that is not a bitmap.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void imageLoaderPutsDrawableIntoImageView() throws InterruptedException {
        // the first display call fetches the app's loader itself
        ReflectionHelpers.setStaticField(ImageLoaderUtil.class, "imageLoader", null);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // A null URI shows the default head icon straight away, 96 pixels wide, without waiting on
        // the loader.
        ImageLoaderUtil.displayHeadIcon(null, view);
        assertEquals(96, shown(view).getWidth());
        assertTrue(ImageLoaderUtil.getImageLoader().isInited());

        ImageLoaderUtil.displayHeadIcon("drawable://" + R.mipmap.icon_ad1, view);
        // loaded on the loader's threads, then posted to the main looper
        for (int i = 0; i < 250 && (shown(view) == null || shown(view).getWidth() != 360); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        Bitmap bitmap = shown(view);
        assertEquals(360, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }

    @Test
    public void logConfigWritesToFileAndLogcat() throws Exception {
        File file = new File(LogConfigUtil.FILE_NAME);
        // The log file lives under the external storage directory.
        assertTrue(file.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        LogConfigUtil.configure();
        Logger log = Logger.getLogger("meter");
        log.info("reading saved");
        // A debug message is below the root level, so it must not reach the file.
        log.debug("below the root level");
        assertTrue(file.exists());
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("INFO/") && written.contains("reading saved"));
        assertFalse(written.contains("below the root level"));
        // The same message must also reach logcat under the logger's tag; it is trimmed because
        // the logged text may carry a line end.
        assertNotNull(ShadowLog.getLogsForTag("meter").stream()
                .filter(l -> l.msg.trim().equals("reading saved")).findFirst().orElse(null));
    }
}
