package fi.solnotec.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import fi.solnotec.log.Logger;

/**
 * Contains information (dimensions, density, etc.) about the device display.
 */
public class DisplayUtil
{
    private final static String TAG = DisplayUtil.class.getSimpleName();

    /**
     * Exact number of millimetres in an inch.
     */
    private static final float INCH_TO_MM = 25.4f;

    private Context mContext = null;

    private WindowManager mWindowManager = null;
    private Display mDisplay = null;
    private DisplayMetrics mDisplayMetrics = null;
    
    /**
     * App area excludes system bars; display size may include them, depending on API level.
     */
    private int mAppAreaWidthInPixels = 0;
    private int mAppAreaHeightInPixels = 0;
    private int mDisplayWidthInPixels = 0;
    private int mDisplayHeightInPixels = 0;
    
    private float mHorizontalDPI = 0;
    private float mVerticalDPI = 0;

    private float mDisplayWidthInInches = 0;
    private float mDisplayHeightInInches = 0;
    private float mDisplayDiagonalInInches = 0;

    private float mDisplayWidthInMm = 0;
    private float mDisplayHeightInMm = 0;
    private float mDisplayDiagonalInMm = 0;

    public DisplayUtil(Context context)
    {
        Logger.logF();
        this.mContext = context;
        // All values are computed once here; call update() again after rotation or a display
        // change.
        update();
    }
    
    /**
     * Initializes and updates the information.
     */
    public void update()
    {
        Logger.logF();

        // WindowManager
        this.mWindowManager = (WindowManager)this.mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // Early returns leave every size and density at zero, and the VR offsets below then divide
        // by zero.
        if (this.mWindowManager == null)
        {
            // COMMENT: cannot retrieve display metrics
            return;
        }
        
        Logger.logV(TAG, "WindowManager: " + this.mWindowManager.toString());

        // Display
        this.mDisplay = this.mWindowManager.getDefaultDisplay();
        if (this.mDisplay == null)
        {
            // COMMENT: cannot retrieve display metrics
            return;
        }
        
        Logger.logV(TAG, "Display: " + this.mDisplay.toString());
        
        // DisplayMetrics
        this.mDisplayMetrics = new DisplayMetrics();
        // getMetrics reports the application area, not the physical panel.
        this.mDisplay.getMetrics(this.mDisplayMetrics);

        Logger.logV(TAG,
                "DisplayMetrics: " + this.mDisplayMetrics.toString());
        
        // application area in pixels (excluding the Android system bars
        // and the soft keyboard, if present)
        this.mAppAreaWidthInPixels = this.mDisplayMetrics.widthPixels;
        this.mAppAreaHeightInPixels = this.mDisplayMetrics.heightPixels;

        Logger.logV(TAG, "Application area size in pixels: "
                + this.mAppAreaWidthInPixels + "x" + this.mAppAreaHeightInPixels);

        // application area is the same as display area by default
        this.mDisplayWidthInPixels = this.mAppAreaWidthInPixels;
        this.mDisplayHeightInPixels = this.mAppAreaHeightInPixels;

        // getRawWidth/getRawHeight are hidden methods, reached by reflection; on API 13 and below
        // no raw size is tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Class<Display> displayClass = Display.class;

            try
            {
                // display area size in pixels (including the Android system
                // bars [N.B. API level 14] and the soft keyboard, if
                // present), "raw" API with API level 14
                Logger.logV(TAG,
                        "Retrieving real display size by invoking getRaw*");
                Method getRawWidth = displayClass.getMethod("getRawWidth");
                Method getRawHeight = displayClass.getMethod("getRawHeight");

                // On any reflection failure the app area values set above stay in place, so the
                // sizes are always filled.
                this.mDisplayWidthInPixels = (Integer)getRawWidth
                        .invoke(this.mDisplay);
                this.mDisplayHeightInPixels = (Integer)getRawHeight
                        .invoke(this.mDisplay);
            }
            catch (final Exception ex)
            {
                // ignored, the application area size is used instead
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Class<Display> displayClass = Display.class;

            try
            {
                // display area size in pixels (including the Android system
                // bars [N.B. API level 14] and the soft keyboard, if
                // present), new API with API level 17
                Logger.logV(TAG,
                        "Retrieving real display size by invoking getRealSize");
                Point realSize = new Point();

                // Called by reflection so the code still builds against older SDKs that lack
                // getRealSize.
                Method getRealSize = displayClass.getMethod("getRealSize",
                        Point.class);

                getRealSize.invoke(this.mDisplay, realSize);
                this.mDisplayWidthInPixels = realSize.x;
                this.mDisplayHeightInPixels = realSize.y;
            }
            catch (final Exception e)
            {
                // ignored, the application area size is used instead
            }
        }

        Logger.logV(TAG, "Real display area size in pixels: "
                + this.mDisplayWidthInPixels + "x" + this.mDisplayHeightInPixels);

        // pixel density
        this.mHorizontalDPI = this.mDisplayMetrics.xdpi;
        this.mVerticalDPI = this.mDisplayMetrics.ydpi;

        Logger.logV(TAG, "Display density in ppi: "
                + this.mHorizontalDPI + "x" + this.mVerticalDPI);

        // display size
        this.mDisplayWidthInInches = this.mDisplayWidthInPixels
                / this.mHorizontalDPI;
        this.mDisplayHeightInInches = this.mDisplayHeightInPixels
                / this.mVerticalDPI;
        // Diagonal by Pythagoras, e.g. 2.5 x 4.44 in gives about 5.1 in.
        this.mDisplayDiagonalInInches = (float)Math.sqrt(
                this.mDisplayWidthInInches * this.mDisplayWidthInInches
                        + this.mDisplayHeightInInches
                        * this.mDisplayHeightInInches);

        Logger.logV(TAG, "Display size in inches: "
                + this.mDisplayDiagonalInInches + " ("
                + this.mDisplayWidthInInches + "x"
                + this.mDisplayHeightInInches + ")");

        // Millimetre values derive from the inches, e.g. 2.5 in * 25.4 = 63.5 mm.
        this.mDisplayWidthInMm = this.mDisplayWidthInInches * INCH_TO_MM;
        this.mDisplayHeightInMm = this.mDisplayHeightInInches * INCH_TO_MM;
        this.mDisplayDiagonalInMm = this.mDisplayDiagonalInInches * INCH_TO_MM;

        Logger.logV(TAG, "Display size in mm: " + this.mDisplayDiagonalInMm
                + " (" + this.mDisplayWidthInMm + "x"
                + this.mDisplayHeightInMm + ")");
    }

    /*
     * *************************************************************************
     * VR calibration
     */
    
    /**
     * Returns the left screen inter-pupillary distance correction as a
     * fraction of half the display width.
     */
    public float getVrIpdOffset(float vrInterPupillaryDistanceInMillimetres)
    {
        // calculate the uncalibrated screen, assumes that the phone is centered
        float uncalibratedScreenDistance = this.mDisplayWidthInMm / 2;
        Logger.logV(TAG, "VR IPD uncalibrated: " + uncalibratedScreenDistance
                + ", target after calibration: " + vrInterPupillaryDistanceInMillimetres);
        // E.g. width 140 mm: half is 70, IPD 64 gives (70 - 64) / 2 = 3 mm for the left eye.
        float leftScreenCorrectionMm = (uncalibratedScreenDistance - vrInterPupillaryDistanceInMillimetres) / 2;
        // The right eye gets the mirror correction, used here only for logging.
        float rightScreenCorrectionMm = -leftScreenCorrectionMm;
        Logger.logV(TAG, "VR IPD correction (mm) left: " + leftScreenCorrectionMm
                + " right: " + rightScreenCorrectionMm);
        // 3 mm / 70 mm = about 0.043 of half the width; a positive value moves left.
        float leftScreenCorrectionInPercents = leftScreenCorrectionMm / (this.mDisplayWidthInMm / 2);
        Logger.logV(TAG, "VR IPD correction (%): left " + leftScreenCorrectionInPercents
                + " right: " + rightScreenCorrectionMm / (this.mDisplayWidthInMm / 2));
        return leftScreenCorrectionInPercents;
        
    }
    
    /**
     * Returns the edge distance correction as a fraction of the display
     * height.
     */
    public float getVrEdgeOffset(float vrEdgeDistanceInMillimetres,
            float vrEdgeDistanceCalibrationOffset)
    {
        // The calibration offset shifts the assumed half-height before the target is compared.
        float uncalibratedScreenDistance = this.mDisplayHeightInMm / 2 + vrEdgeDistanceCalibrationOffset;
        Logger.logV(TAG, "VR Edge Distance uncalibrated: " + uncalibratedScreenDistance
                + ", target after calibration: " + vrEdgeDistanceInMillimetres);
        float middleScreenCorrectionMm = vrEdgeDistanceInMillimetres - uncalibratedScreenDistance;
        Logger.logV(TAG, "VR Edge Distance correction (mm): " + middleScreenCorrectionMm);
        // E.g. height 70 mm: half 35, target 38 gives 3 mm / 70 = about 0.043 of the full height.
        float middleScreenCorrectionInPercents = middleScreenCorrectionMm / this.mDisplayHeightInMm;
        Logger.logV(TAG, "VR Edge Distance correction (%): " + middleScreenCorrectionInPercents);
        return middleScreenCorrectionInPercents;
    }

    public float getVrScaleFactor()
    {
        // scale factor is fixed
        return 1.0f;
    }
}
