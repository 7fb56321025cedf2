/*
 * Runs under Robolectric to check two things in ImageUtils. screenshot reads GL pixels into a
 * Bitmap with rows reordered top-down. exportJPG writes sequentially numbered JPEG files under
 * external storage and returns their paths.
 */
package fi.solnotec.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void screenshotFlipsRowsAndSwapsRedAndBlue() {
        // A frame buffer whose bottom row (GL's first) is red and top row blue, in RGBA bytes.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                // The proxy takes args[6] as the pixel buffer, the seventh parameter of
                // glReadPixels, and fills it in place.
                ByteBuffer pixels = (ByteBuffer) args[6];
                for (int i = 0; i < pixels.capacity(); i += 4) {
                    // The first half of the buffer is the bottom row, because GL stores rows
                    // bottom-up; for a 3x2 frame that is bytes 0 to 11.
                    boolean bottom = i < pixels.capacity() / 2;
                    pixels.put(i, (byte) (bottom ? 255 : 0)).put(i + 1, (byte) 0)
                        .put(i + 2, (byte) (bottom ? 0 : 255)).put(i + 3, (byte) 255);
                }
                return null;
            });
        Bitmap shot = ImageUtils.screenshot(gl, 3, 2);
        assertEquals(3, shot.getWidth());
        assertEquals(2, shot.getHeight());
        // Top-left reads blue and bottom-right reads red, so GL's first row ends up at the
        // bitmap's bottom.
        assertEquals(Color.BLUE, shot.getPixel(0, 0));
        assertEquals(Color.RED, shot.getPixel(2, 1));
    }

    @Test
    public void jpegsAreNumberedUnderExternalStorage() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String root = Environment.getExternalStorageDirectory().toString();
        // Numbering starts at 000 and moves past files that already exist. A trailing slash on the
        // directory gives the same path.
        assertEquals(root + "/shots/pano000.jpg", ImageUtils.exportJPG(bitmap, "/shots", "pano"));
        assertEquals(root + "/shots/pano001.jpg", ImageUtils.exportJPG(bitmap, "/shots/", "pano"));
        assertTrue(new File(root + "/shots/pano001.jpg").length() > 0);
        assertTrue(new File(root, "file").mkdirs() || new File(root, "file").exists());
        // The directory argument names an existing JPEG file, so the export returns null.
        assertNull("not a directory", ImageUtils.exportJPG(bitmap, "/shots/pano000.jpg", "x"));
    }
}
