package fi.solnotec.orion360;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Class for sensor fusion of accelerometer, magnetometer and gyroscope sensors.
 *
 */
public class OrionSensorFusion implements SensorEventListener {
    private static final String TAG = "OrionSensorFusion";


    public interface Listener {
        void onDeviceDisplayRotationChanged(int rotation);

        void onDeviceOrientationChanged(QuatF orientation);
    }


    /* Sensor switch state. */
    private boolean mSensorsAvailable;            /**< Sensor engine state */
    private boolean mEnabled;                     /**< Sensor usage state */
    private boolean mMagnetometerEnabled;                /**< Magnetometer usage state */

    /* Sensor flags */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private Sensor mGyroscope;
    private boolean mHasAccelerometer;
    private boolean mHasMagnetometer;
    private boolean mHasGyroscope;
    private boolean mHasAccelerometerMeasured = false;
    private boolean mHasMagnetometerMeasured = false;
    private boolean mSensorsAvailableTested = false;
    private boolean mListening;

    /* Orientation update timer */
    private long mSensorTimestamp;                      /**< GYR sensor last time */
    /**
     * Stored but never read here; the fusion rate actually follows the gyroscope events.
     */
    private float RESAMPLING_FREQUENCY = 100f;          /**< Sensor fusion update frequency */

    /* Sensed data */
    private float mAccX, mAccY, mAccZ;
    private float mMagX, mMagY, mMagZ;
    /**
     * Not read in this class.
     */
    private double mExpectedAccLen = 9.81;              /**< Expected acceleration len */
    private static double ACCELERATION_THRESHOLD = 0.5; /**< Acceleration horizon threshold */

    /* Display rotation */
    private long mDisplayRotationTimestamp = 0;
    private WindowManager mWindowManager;
    private int mViewportRotationDegreesRequest = 0;
    private int mViewportRotationDegrees = 0;
    private boolean mDisplayRotationUpdateEnabled = true;

    /* Viewport Down */
    private boolean mViewportDownUpdatesEnabled = true;
    private float mViewportDownRotationDegrees = 0.f;
    private boolean mViewportDownRotationChanged = false;

    /* Pinch rotation enabled */
    private boolean mPinchRotationEnabled = true;

    private Context mContext;                           /**< Application context */
    private QuatF mOrientation = new QuatF();           /**< Current device orientation */

    /**
     * A LinkedHashSet keeps listeners in registration order and ignores duplicate registrations.
     */
    private LinkedHashSet<Listener> mOrientationListener;

    public OrionSensorFusion(Context context)  {
        mOrientationListener = new LinkedHashSet<Listener>();
        mEnabled = true;
        mMagnetometerEnabled = true;

        mAccX = 0.f;
        mAccY = 0.f;
        // Starts with gravity along +Z and the magnetic field along +X, giving a neutral pose
        // before the first real samples arrive.
        mAccZ = 1.f;

        mMagX = 1.f;
        mMagY = 0.f;
        mMagZ = 0.f;

        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Native state is created here and freed only by destroy(); after destroy the native calls
        // in this class must not be used.
        nativeRotationHandlerCreate();
}


    public void applyScroll(float prevX, float prevY, float scrollX, float scrollY) {
        nativeTouchMoved(prevX, prevY, scrollX, scrollY);
    }


    public void applyRotation(float rotation) {
        if (mPinchRotationEnabled) {
            nativeTouchRotated(rotation);
        }
    }


    public void setPinchRotationEnabled(boolean enabled) {
        mPinchRotationEnabled = enabled;
    }


    public boolean isPinchRotationEnabled() {
        return mPinchRotationEnabled;
    }

    public float increaseViewportZoom(float zoom) {
        return nativeViewportZoomIncrease(zoom);
    }


    public float getViewportZoom() {
        return nativeViewportZoomGet();
    }


    public float setViewportZoom(float zoom) {
        return nativeViewportZoomSet(zoom);
    }


    /**
     * Set viewport field of view.
     *
     * @param fovRadiansX FOV along X axis in radians.
     * @param fovRadiansY FOV along Y axis in radians.
     * @param fovRadiansZ FOV along Z axis in radians.
     * @return Frustum zoom in millimeters.
     */
    public float setViewportFOVRadians(float fovRadiansX, float fovRadiansY, float fovRadiansZ) {
        return nativeViewportFOVRadiansSet(fovRadiansX, fovRadiansY, fovRadiansZ);
    }

    /**
     * Set viewport field of view.
     *
     * @param fovX FOV along X axis in degrees.
     * @param fovY FOV along Y axis in degrees.
     * @param fovZ FOV along Z axis in degrees.
     * @return Frustum zoom in millimeters.
     */
    public float setViewportFOVDegrees(float fovX, float fovY, float fovZ) {
        // Degrees are turned into radians by multiplying by PI/180, for example 90 degrees becomes
        // about 1.5708.
        return setViewportFOVRadians(fovX * (float)(Math.PI/180.f), fovY * (float)(Math.PI/180.f), fovZ * (float)(Math.PI/180.f));
    }


    public void setPointerCount(int pointerCount) {
        nativeTouchPointerCountChanged(pointerCount);
    }


    public void setViewingRotation(float w, float x, float y, float z) {
        // The last argument is false, so the native side is asked to reach the new rotation
        // without snapping.
        nativeViewingRotationSet(w, x, y, z, false);
    }


    public void setViewingRotation(QuatF viewingRotation) {
        if (viewingRotation != null) {
            nativeViewingRotationSet(
                    viewingRotation.w,
                    viewingRotation.x,
                    viewingRotation.y,
                    viewingRotation.z,
                    false);
        }
    }


    public void setViewingRotationAtHorizon(float azimuth) {
        // Unlike setViewingRotation, this passes true, so the target rotation is updated as well.
        nativeViewingRotationSetAtHorizon(azimuth, true);
    }


    /** Destroys sensor fusion instance. Sensor listeners are released first. */
    public void destroy() {
        stopListening();
        nativeRotationHandlerDestroy();
    }


    /** Start gyroscope listener. Automatically called by {@link #setEnabled(boolean)}. */
    public boolean startListening() {
        // Once startListening has failed, mEnabled is false and later calls return false here
        // until setEnabled(true) sets it again.
        if (!mEnabled)
            return false;      // Sensor use is disabled

        if (mListening)
            return true;    // Already started

        // Create sensors
        createSensors();

        // Register listeners to the created sensors
        mHasAccelerometer = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        // With the magnetometer off it is never registered, and mHasMagnetometer keeps its earlier
        // value; the check below ignores it in that case.
        if (mMagnetometerEnabled) {
            mHasMagnetometer = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        mHasGyroscope  = mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        // Set whether or not registration works, so isAvailable probes the hardware only once.
        mSensorsAvailableTested = true;

        // Verify that required sensors were available
        if (!mHasAccelerometer ||
                (mMagnetometerEnabled && !mHasMagnetometer) ||
                !mHasGyroscope) {
            // Sensors were not available, stop using the sensors.
            releaseSensors();
            // When any required sensor is missing, fusion is turned off completely, not run in a
            // reduced mode.
            mSensorsAvailable = false;
            mEnabled = false;
            Logger.logD(TAG, "Orientation sensors could not be enabled");
            return false;
        }
        mSensorsAvailable = true;

        // Success
        mListening = true;
        Logger.logD(TAG, "Orientation sensors fusion enabled");
        return true;
    }


    /** Stop gyroscope listener. */
    public void stopListening() {
        if (!mListening)
            return;
        releaseSensors();
        mListening = false;
        Logger.logD(TAG, "Orientation sensor fusion disabled");
    }


    /**
     * If set, sensor fusion updates down vector according to the device state,
     * Otherwise, the last set down vector is used.
     *
     * @param updatesEnabled True if down vector is update based on the device tilt.
     */
    public void setViewportDownUpdatesEnabled(boolean updatesEnabled) {
        if (mViewportDownUpdatesEnabled != updatesEnabled) {
            mViewportDownUpdatesEnabled = updatesEnabled;
            mViewportDownRotationChanged = true;
        }
    }

    /**
     * Set device down vector. Use positive to rotate down vector to left.
     * Disables down vector updates based on the device state.
     *
     * @param rotationDegrees Rotation angle in degrees.
     */
    public void setViewportDownRotation(float rotationDegrees) {
        if (!mViewportDownUpdatesEnabled &&
                rotationDegrees == mViewportDownRotationDegrees)  {
            return;
        }
        // The value is only stored and marked as changed; it reaches native code on the next
        // sensor event in updateViewportDown.
        mViewportDownRotationDegrees = rotationDegrees;
        mViewportDownUpdatesEnabled = false;
        mViewportDownRotationChanged = true;
    }

    /**
     * If enabled, display rotation is updated based on viewport rotations changed by sensorFusion,
     * otherwise the last requested display rotation is used.
     *
     * @param updatesEnabled True if display rotation is based on the device tilt, otherwise last
     *                      requested view port rotation value is used.
     */

    public void setViewportRotationUpdatesEnabled(boolean updatesEnabled) {
        mDisplayRotationUpdateEnabled = updatesEnabled;
    }

    /**
     *  Set display rotation. Use positive values to rotate counter clock
     *  wise. Use this only when the viewport rotation is changed manually
     *  and current rotation should be used by Sensorfusions to determine
     *  how to rotate accelerometer sensor data.
     *
     * @param rotationDegrees Rotation angle in degrees.
     */
    public void setViewportRotation(int rotationDegrees) {
        // Used only while display rotation updates are off; it is applied on the next sensor
        // event.
        mViewportRotationDegreesRequest = rotationDegrees;
    }


    private void createSensors() {
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mMagnetometerEnabled)
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mGyroscope  = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }


    private void releaseSensors() {
        mSensorManager.unregisterListener(this, mAccelerometer);
        // The magnetometer may be null when it was disabled, so it is unregistered only when
        // present.
        if (mMagnetometer != null) {
            mSensorManager.unregisterListener(this, mMagnetometer);
        }
        mSensorManager.unregisterListener(this, mGyroscope);
        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
        mGyroscope  = null;
    }


    /** Returns true if sensors are enabled and available. */
    public boolean isEnabled() {
        return mEnabled;
    }


    /** Returns true if sensors are listening. */
    public boolean isListening() {
        return mListening;
    }


    /** Returns true if sensor fusion is available. */
    public boolean isAvailable() {
        // The first call registers and then releases the sensors just to learn whether they exist.
        // As a side effect it can set mEnabled to false.
        if (!mSensorsAvailableTested) {
            startListening();
            stopListening();
        }
        return mSensorsAvailable;
    }


    /**
     * Enables/disables gyroscope.
     *
     * @param enabled True to enable gyroscope listener, false to disable
     */
    public boolean setEnabled(boolean enabled) {
        if (enabled && !mEnabled) {
            // mEnabled must be true first, or startListening returns false straight away.
            mEnabled = true;
            mEnabled = startListening();
            if (mEnabled) {
                nativeSensorFusionSetEnabled(true, true);
            }
            return mEnabled;
        } else if (!enabled && mEnabled) {
            // Disabling only switches off native fusion; the sensor listeners stay registered
            // until stopListening is called.
            nativeSensorFusionSetEnabled(false, true);
            mEnabled = false;
            return mEnabled;
        } else {
            return mEnabled;
        }
    }


    public void setMagnetometerEnabled(boolean enable) {
        mMagnetometerEnabled = enable;
        if (mMagnetometer != null && !mMagnetometerEnabled) {
            mSensorManager.unregisterListener(this, mMagnetometer);
            mMagnetometer = null;
            mHasMagnetometer = false;
        }
        // Turned on while listening, the magnetometer is registered as startListening does.
        if (mListening && mMagnetometer == null && mMagnetometerEnabled) {
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            mHasMagnetometer = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        // The stored magnetometer reading is zeroed whether the magnetometer is being turned on or
        // off, so old values are not reused; fusion waits for a new reading.
        mHasMagnetometerMeasured = false;
        mMagX = 0.f;
        mMagY = 0.f;
        mMagZ = 0.f;
    }


    public void registerOrientationChangeListener(Listener listener) {
        mOrientationListener.add(listener);
    }


    public void unregisterOrientationChangeListener(Listener listener) {
        mOrientationListener.remove(listener);
    }


    /** Returns current orientation. */
    public QuatF getOrientation() {
        // Returns a copy, so callers cannot change the internal orientation.
        return new QuatF(mOrientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* Nothing to do */
    }


    /**
     * Sensor listener function implementation. Stores accelerometer and magnetometer
     * data and updates orientation on each gyroscope sample.
     *
     * @param event New sensor values.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        /* Handle rotation detection */
        if (mDisplayRotationUpdateEnabled) {
            // Event timestamps are in nanoseconds; dividing by 1,000,000 gives milliseconds, so
            // the display is checked at most about every 100 ms.
            long timeSinceLastUpdate = (event.timestamp - mDisplayRotationTimestamp) / 1000000;
            if (timeSinceLastUpdate > 100) {
                mDisplayRotationTimestamp = event.timestamp;
                if (isDisplayRotationChanged()) {
                    updateDisplayRotation(mViewportRotationDegrees);
                }
            }
        } else {
            if (mViewportRotationDegreesRequest != mViewportRotationDegrees) {
                updateDisplayRotation(mViewportRotationDegreesRequest);
            }
        }
        // This runs on every sensor event, so down-rotation changes take effect only while sensors
        // are delivering events.
        updateViewportDown();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccX = x; mAccY = y; mAccZ = z;
            mHasAccelerometerMeasured = true;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagX = x; mMagY = y; mMagZ = z;
            mHasMagnetometerMeasured = true;
        }
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // A gap of 500 ms or more, such as the first sample after start or a pause, skips the
            // update so an old rate is not applied over a long interval.
            long dt = (event.timestamp - mSensorTimestamp) / 1000000; // Convert to milliseconds
            mSensorTimestamp = event.timestamp;

            // Update sensor fusion
            if (mListening && dt < 500 &&
                    (!mMagnetometerEnabled || mHasMagnetometerMeasured) &&
                    mHasAccelerometerMeasured) {
                update(x, y, z, dt);
            }
        }
    }

    public Vec3F getPerspectiveCoordinates(float x, float y) {
        float[] coords = nativeGetPerspectiveCoordinates(x, y);
        if (coords != null) {
            return new Vec3F(coords[0], coords[1], coords[2]);
        }
        return null;
    }


    public Vec3F getSceneCoordinates(float x, float y) {
        float[] coords = nativeGetSceneCoordinates(x, y);
        if (coords != null) {
            return new Vec3F(coords[0], coords[1], coords[2]);
        }
        return null;
    }


    /**
     * Updates device orientation.
     *
     * @param x Angular speed around the x-axis rad/s
     * @param y Angular speed around the y-axis rad/s
     * @param z Angular speed around the z-axis rad/s
     * @param dt Update time in milliseconds
     */
    private void update(float x, float y, float z, long dt) {
        nativeSensorFusionUpdate(mAccX, mAccY, mAccZ, mMagX, mMagY, mMagZ, x, y, z, dt);
        float q[] = nativeViewingRotationGet(true);
        // Assumes native code returns at least four values in the order w, x, y, z.
        mOrientation.set(q[0], q[1], q[2], q[3]);

        // Listeners are copied first so a listener can register or unregister during the callback
        // without breaking the loop.
        List<Listener> listeners = new ArrayList<Listener>();

        for( Listener listener : mOrientationListener ) {
            listeners.add( listener );
        }

        for( Listener listener : listeners ) {
            // Each listener gets its own copy of the orientation.
            listener.onDeviceOrientationChanged( new QuatF( mOrientation ) );
        }
    }


    private boolean isDisplayRotationChanged() {
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        int displayRotation =  getDisplayRotationDegrees(rotation);
        // This also stores the new rotation, so the same change is reported only once.
        if (displayRotation != mViewportRotationDegrees) {
            mViewportRotationDegrees = displayRotation;
            if (mViewportRotationDegrees == 0) {
                Log.d(TAG, "onSurfaceChanged: Screen set to natural rotation");
            } else if (mViewportRotationDegrees == 90) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated 90 degrees to the left");
            } else if (mViewportRotationDegrees == 270) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated 90 degrees to the right");
            } else if (mViewportRotationDegrees == 180) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated upside down");
            } else {
                Log.w(TAG, "onSurfaceChanged: Custom screen rotation: " + mViewportRotationDegrees);
            }
            return true;
        }
        return false;
    }


    private void updateDisplayRotation(int displayRotationDegrees) {
        mViewportRotationDegrees = displayRotationDegrees;
        nativeDisplayRotationSet(mViewportRotationDegrees);
        // Unlike update(), this loops over the live set; changing listeners inside this callback
        // would throw ConcurrentModificationException.
        for (Listener listener: mOrientationListener) {
            listener.onDeviceDisplayRotationChanged(mViewportRotationDegrees);
        }
    }


    private void updateViewportDown() {
        if (!mViewportDownRotationChanged) {
            return;
        }
        mViewportDownRotationChanged = false;
        // An explicit angle is sent only in manual mode; the updates-enabled flag is always sent
        // so native code can switch modes.
        if (!mViewportDownUpdatesEnabled) {
            nativeViewportDownRotationSet(mViewportDownRotationDegrees);
        }
        nativeViewportDownRotationUpdatesEnabled(mViewportDownUpdatesEnabled);
    }

    private int getDisplayRotationDegrees(int rotation) {
        if (rotation == Surface.ROTATION_0) {
            return 0;
        } else if (rotation == Surface.ROTATION_90) {
            return 90;
        } else if (rotation == Surface.ROTATION_270) {
            return 270;
        } else if (rotation == Surface.ROTATION_180) {
            return 180;
        }
        // An unknown Surface constant is treated as 0 degrees.
        return 0; // Fall back to unrotated display;
    }


    private native void nativeRotationHandlerCreate();
    private native void nativeRotationHandlerDestroy();
    private native void nativeRotationHandlerReset(float x, float y, float z, float w,
                                                 boolean doReset);
    private native float[] nativeViewingRotationGet(boolean correctRollAtHorizon);
    private native void nativeViewingRotationSet(float w, float x, float y, float z,
                                                 boolean snap);
    private native void nativeViewingRotationSetAtHorizon(float radiansRotation,
                                                          boolean updateTarget);
    private native void nativeViewingRotationUpdate();
    private native void nativeViewportDownRotationSet(float rotationDegrees);
    private native void nativeViewportDownRotationUpdatesEnabled(boolean enabled);
    private native void nativeDisplayRotationSet(int rotationDegrees);
    private native float nativeViewportFOVRadiansSet(float fovRadiansX,
                                                     float fovRadiansY,
                                                     float fovRadiansZ);
    private native float nativeViewportZoomIncrease(float distance);
    private native float nativeViewportZoomGet();
    private native float nativeViewportZoomSet(float distance);
    private native void nativeTouchMoved(float scrollStartX, float scrollStartY, float scrollX, float scrollY);
    private native void nativeTouchRotated(float radians);
    private native void nativeTouchPointerCountChanged(int pointerCount);
    private native void nativeSensorFusionUpdate(float accX, float accY, float accZ,
                                                 float magX, float magY, float magZ,
                                                 float gyrX, float gyrY, float gyrZ,
                                                 long   timeStamp);
    private native void nativeSensorFusionSetEnabled(boolean isEnabled, boolean resetSettings);
    private native float[] nativeGetPerspectiveCoordinates(float screenX, float screenY);
    private native float[] nativeGetSceneCoordinates(float screenX, float screenY);

}
