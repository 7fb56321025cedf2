package fi.solnotec.orion360;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import fi.solnotec.orion360.example.ExampleLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;

/**
 * Checks OrionImageView against its licence checks and the GL lifecycle, with views shown by
 * ViewTestCase and GL surfaces started through ExampleLauncher. Public entry points that need a
 * licence or a feature throw LicenseVerificationException here. The tests then set package-visible
 * fields or call internal loaders directly to reach the code behind the check. Work on the GL
 * thread is seen by polling fields, and listener calls posted to the main thread run when
 * ExampleLauncher.idle() is called.
 */
public class OrionImageViewTest extends ViewTestCase {
    /**
     * Gives a directory outside the app's files and external storage.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes an all-black RGB PNG of the given size.
     */
    private File writeImage(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void imageIsRefusedWithoutLicenceAndLoadedBehindTheCheck() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        ExampleLauncher.startSurface(view, 640, 480);
        assertNotEquals("texture created when the GL context is available", 0, view.mTextureID);

        File image = writeImage(mActivity.getFilesDir(), "pano.png", 200, 100);
        try {
            // No licence file exists, so setImagePath throws and keeps no URI.
            view.setImagePath(image.getPath());
            fail("an image needs a licence");
        } catch (OrionImageView.LicenseVerificationException e) {
            assertNull(view.getImageUri());
        }

        // Behind the check: the image file goes into the texture on the next frame.
        view.mMaxTextureSize = 4096;
        // loadTextureFromImageFile reads the file directly, skipping the licence check, and marks
        // the image size as changed for the next frame.
        view.loadTextureFromImageFile(image);
        assertEquals(200, view.getImageDimensions().width);
        assertEquals(100, view.getImageDimensions().height);
        assertTrue(view.mImageSizeChanged);
        view.onDrawFrame(null);
        assertFalse("source size handed to the renderer", view.mImageSizeChanged);

        // Larger than the maximum texture size: halved until it fits.
        view.mMaxTextureSize = 64;
        // With a limit of 64, the 200 x 100 image halves to 100 x 50, which is still wider than
        // 64, and then to 50 x 25.
        view.loadTextureFromImageFile(image);
        assertEquals(50, view.getImageDimensions().width);
        assertEquals(25, view.getImageDimensions().height);

        // A missing file changes nothing.
        view.onDrawFrame(null);
        // The frame above cleared the flag first, so this failed load is seen to leave it false.
        view.loadTextureFromImageFile(new File(mActivity.getFilesDir(), "missing.png"));
        assertFalse(view.mImageSizeChanged);
        assertEquals(50, view.getImageDimensions().width);
    }

    @Test
    public void glContextLifecycle() throws Exception {
        OrionImageView first = show(new OrionImageView(mActivity));
        OrionContext context = OrionContext.getInstance();
        assertNotNull("created with the first view", context);
        final List<String> statuses = new ArrayList<>();
        first.setOnContextStatusChangeListener(new OrionSurfaceView.OnContextStatusChangeListener() {
            @Override
            public void onContextStatusChanged(boolean is_available) {
                // Each call records the status and whether it ran on the main looper.
                statuses.add(is_available + " on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
            }
        });

        // The status is reported once both the context and the surface exist, whichever comes last.
        first.onSurfaceChanged(null, 320, 240);
        // With a surface size but no GL context yet, no texture exists.
        assertEquals(0, first.mTextureID);
        EGLContext egl = ExampleLauncher.startSurface(first, 320, 240);
        assertEquals(320, first.getRenderingSurfaceDimensions().width);
        int texture = first.mTextureID;
        assertNotEquals(0, texture);
        // The status is posted to the main thread, so nothing arrives until idle runs it.
        assertTrue("the listener hears on the main thread", statuses.isEmpty());
        ExampleLauncher.idle();
        assertEquals("[true on main]", statuses.toString());

        // Pause releases the textures on the GL thread; resume leaves the context as it was.
        first.onPause();
        // Polls up to 100 times at 10 ms, about one second, for the GL thread to release the
        // texture.
        for (int i = 0; i < 100 && first.mTextureID != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, first.mTextureID);
        first.onResume();

        // Losing the context is reported and the texture forgotten; a new context makes a new one.
        ExampleLauncher.contextFactory(first).destroyContext((EGL10) EGLContext.getEGL(), null, egl);
        // Destroying the context through the view's factory reported false; starting the surface
        // again reports true.
        ExampleLauncher.startSurface(first, 320, 240);
        assertNotEquals(0, first.mTextureID);
        ExampleLauncher.idle();
        assertEquals("[true on main, false on main, true on main]", statuses.toString());

        // One context for all views, destroyed with the last.
        OrionImageView second = show(new OrionImageView(mActivity));
        // Views share one instance, and removing the last view clears it.
        assertSame(context, OrionContext.getInstance());
        ((android.view.ViewGroup) first.getParent()).removeView(first);
        assertSame(context, OrionContext.getInstance());
        ((android.view.ViewGroup) second.getParent()).removeView(second);
        assertNull(OrionContext.getInstance());
    }

    @Test
    public void previewImageLoadsLocalFilesBehindTheCheck() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        try {
            view.setPreviewImagePath(mActivity.getFilesDir() + "/preview.png");
            fail("a preview image needs the preview_image feature");
        } catch (OrionImageView.LicenseVerificationException e) {
            assertNull(view.getPreviewImageUri());
        }

        // Preview alpha is clamped to the range 0 to 1: 1.5 becomes 1 and -0.2 becomes 0.
        view.setPreviewAlpha(1.5f);
        assertEquals(1.0f, view.mPreviewAlpha, 0.0f);
        view.setPreviewAlpha(-0.2f);
        assertEquals(0.0f, view.mPreviewAlpha, 0.0f);
        view.setPreviewAlpha(0.3f);
        assertEquals(0.3f, view.mPreviewAlpha, 0.0f);

        // Behind the check: a file outside the app's files and external storage is not loaded.
        File outside = writeImage(mFolder.getRoot(), "preview.png", 8, 8);
        // Setting the field directly skips the preview_image feature check.
        view.mPreviewImageUri = Uri.fromFile(outside);
        // The preview texture is still made, but the file outside app storage is not read, so no
        // size change is flagged.
        ExampleLauncher.startSurface(view, 320, 240);
        assertNotEquals(0, view.mPreviewTextureID);
        assertFalse(view.mImageSizeChanged);
        // The maximum texture size is also stored in the default shared preferences under
        // MAX_TEXTURE_SIZE; -2 as the default would show a missing entry.
        assertEquals(view.mMaxTextureSize,
            PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("MAX_TEXTURE_SIZE", -2));

        // A file of the app's own is loaded into the preview texture when the context is made.
        OrionImageView local = show(new OrionImageView(mActivity));
        local.mPreviewImageUri = Uri.fromFile(writeImage(mActivity.getFilesDir(), "preview.png", 8, 8));
        ExampleLauncher.startSurface(local, 320, 240);
        assertNotEquals(0, local.mPreviewTextureID);
        assertTrue(local.mImageSizeChanged);
    }

    /** A GL whose frame buffer holds one RGBA colour; like GL, it leaves the buffer's position. */
    static GL10 glFilledWith(final byte r, final byte g, final byte b, final byte a) {
        // Only glReadPixels is answered: its seventh argument is the pixel buffer, filled four
        // bytes at a time with absolute puts. Every other GL method throws
        // UnsupportedOperationException.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels")) {
                    ByteBuffer pixels = (ByteBuffer) args[6];
                    for (int i = 0; i < pixels.capacity(); i += 4) {
                        pixels.put(i, r).put(i + 1, g).put(i + 2, b).put(i + 3, a);
                    }
                    return null;
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }

    @Test
    public void screenshotsAreRefusedWithoutTheFeatureAndDeliveredBehindIt() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        try {
            // With no licence files, the exception carries no reports.
            view.captureScreenshot();
            fail("screenshots need the screenshots feature");
        } catch (OrionImageView.LicenseVerificationException e) {
            assertEquals(0, e.validationReports.length);
        }
        try {
            view.captureScreenshotAsync();
            fail("screenshots need the screenshots feature");
        } catch (OrionImageView.LicenseVerificationException expected) {
        }

        // Behind the check: the next frame is captured and handed to the listener on the main thread.
        final List<Bitmap> shots = new ArrayList<>();
        view.setOnScreenshotReadyListener(new OrionSurfaceView.OnScreenshotReadyListener() {
            @Override
            public void onScreenshotReady(OrionSurfaceView v, Bitmap screenshot) {
                shots.add(screenshot);
            }
        });
        ExampleLauncher.startSurface(view, 4, 2);
        // Sets OrionSurfaceView's private mScreenshotAsyncOnNextFrame flag by reflection, so the
        // next frame is captured without the feature check.
        Field asyncFlag = OrionSurfaceView.class.getDeclaredField("mScreenshotAsyncOnNextFrame");
        asyncFlag.setAccessible(true);
        asyncFlag.setBoolean(view, true);
        view.onDrawFrame(glFilledWith((byte) 10, (byte) 20, (byte) 30, (byte) 255));
        // The capture cleared the flag, so this black frame is not delivered and only one shot
        // arrives.
        view.onDrawFrame(glFilledWith((byte) 0, (byte) 0, (byte) 0, (byte) 255));
        ExampleLauncher.idle();
        assertEquals("one frame captured", 1, shots.size());
        assertEquals(4, shots.get(0).getWidth());
        assertEquals(2, shots.get(0).getHeight());
        // The RGBA bytes 10, 20, 30, 255 come back as an ARGB pixel; any pixel serves, since the
        // buffer holds one colour.
        assertEquals(Color.argb(255, 10, 20, 30), shots.get(0).getPixel(3, 1));
    }
}
