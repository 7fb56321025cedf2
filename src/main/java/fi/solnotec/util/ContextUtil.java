/*
 * Reads the default display's rotation and turns it into degrees, measured from the device's
 * natural orientation, from portrait, or from landscape. The portrait and landscape variants
 * compare the rotation constant with the resource configuration's orientation to infer whether the
 * natural orientation is portrait or landscape. They then shift the natural-based degrees by 90
 * where the two differ.
 */
package fi.solnotec.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ContextUtil {
    //----------------------------------------------------------------------------------------------
    //  STATIC METHODS
    //----------------------------------------------------------------------------------------------
    public static int getDisplayRotationSetting(Context context) {
        // Returns one of the Surface.ROTATION_ constants, not degrees.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static int getDisplayRotationDegreesFromNatural(Context context) {
        int rotation = getDisplayRotationSetting(context);
        return getDisplayRotationDegFromSetting(rotation);
    }

    public int getDisplayRotationDegreesFromPortrait(Context context) {
        int rotation = getDisplayRotationSetting(context);
        int rotationFromNatural = getDisplayRotationDegreesFromNatural(context);

        //  Get device display orientation state
        int orientation = context.getResources().getConfiguration().orientation;

        // A 0 or 180 rotation showing portrait means the natural orientation is portrait. A 90 or
        // 270 rotation showing portrait means the natural orientation is landscape, and in that
        // case the result is shifted by 90. For example ROTATION_90 in portrait gives (90 + 90) %
        // 360 = 180, and ROTATION_270 in portrait gives (-90 + 90) % 360 = 0.
        switch(rotation) {
            case Surface.ROTATION_0:    //Natural portrait
            case Surface.ROTATION_180:  //Upside down portrait
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return rotationFromNatural;
                }
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return (rotationFromNatural + 90) % 360;
                }
                break;
            case Surface.ROTATION_90:   //Landscape with right side up
            case Surface.ROTATION_270:  //Landscape with left side up
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return (rotationFromNatural + 90) % 360;
                }
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return rotationFromNatural;
                }
                break;
        }
        // Returned when the configuration orientation is neither portrait nor landscape.
        return -1;
    }

    public static int getDisplayRotationDegreesFromLandscape(Context context) {
        int rotation = getDisplayRotationSetting(context);
        int rotationFromNatural = getDisplayRotationDegreesFromNatural(context);

        //  Get device display orientation state
        int orientation = context.getResources().getConfiguration().orientation;

        switch(rotation) {
            case Surface.ROTATION_0:    //Natural portrait
            case Surface.ROTATION_180:  //Upside down portrait
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Java's % keeps the sign of the left operand. So ROTATION_0 in portrait gives
                    // (0 - 90) % 360 = -90, and ROTATION_270 in landscape gives (-90 - 90) % 360 =
                    // -180.
                    return (rotationFromNatural - 90) % 360;
                }
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return rotationFromNatural;
                }
                break;
            case Surface.ROTATION_90:   //Landscape with right side up
            case Surface.ROTATION_270:  //Landscape with left side up
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return rotationFromNatural;
                }
                if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return (rotationFromNatural - 90) % 360;
                }
                break;
        }
        return -1;
    }

    public static int getDisplayRotationDegFromSetting(int setting) {
        switch (setting) {
            case Surface.ROTATION_90:   //Landscape with right side up
                return 90;
            case Surface.ROTATION_270:  //Landscape with left side up
                // ROTATION_270 maps to -90, not 270, so the degree methods above can return
                // negative values.
                return -90;
            case Surface.ROTATION_180:     //Reverse portrait rotation
                return 180;
            case Surface.ROTATION_0:      //Natural
            default:
                return 0;
        }
    }
}
