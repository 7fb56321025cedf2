/*
 * Checks ContextUtil's display rotation helpers by setting Robolectric's orientation qualifier and
 * the default display's rotation, then reading the rotation setting and its degree offsets from
 * natural, portrait and landscape.
 */
package fi.solnotec.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextUtilTest {

    /**
     * Changes global Robolectric state, the qualifiers and the shared application's display, so
     * each call replaces the previous setup.
     */
    private static Context rotated(int rotation, String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        Context context = RuntimeEnvironment.getApplication();
        ShadowDisplay display = shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay());
        display.setRotation(rotation);
        return context;
    }

    @Test
    public void displayRotation() {
        Context context = rotated(Surface.ROTATION_270, "land");
        // Rotation 270 in landscape gives -90 from natural and from portrait, and -180 from
        // landscape.
        assertEquals(Surface.ROTATION_270, ContextUtil.getDisplayRotationSetting(context));
        assertEquals(-90, ContextUtil.getDisplayRotationDegreesFromNatural(context));
        // getDisplayRotationDegreesFromPortrait is called on an instance; the other helpers are
        // called statically.
        assertEquals(-90, new ContextUtil().getDisplayRotationDegreesFromPortrait(context));
        assertEquals(-180, ContextUtil.getDisplayRotationDegreesFromLandscape(context));

        // With rotation 0 in portrait, landscape lies 90 degrees away, hence -90.
        context = rotated(Surface.ROTATION_0, "port");
        assertEquals(0, ContextUtil.getDisplayRotationDegreesFromNatural(context));
        assertEquals(0, new ContextUtil().getDisplayRotationDegreesFromPortrait(context));
        assertEquals(-90, ContextUtil.getDisplayRotationDegreesFromLandscape(context));

        // Rotation 90 in portrait gives 180 from portrait and 90 from landscape.
        context = rotated(Surface.ROTATION_90, "port");
        assertEquals(180, new ContextUtil().getDisplayRotationDegreesFromPortrait(context));
        assertEquals(90, ContextUtil.getDisplayRotationDegreesFromLandscape(context));

        assertEquals(180, ContextUtil.getDisplayRotationDegFromSetting(Surface.ROTATION_180));
        // 7 is not a Surface rotation constant and maps to 0.
        assertEquals(0, ContextUtil.getDisplayRotationDegFromSetting(7));
    }
}
