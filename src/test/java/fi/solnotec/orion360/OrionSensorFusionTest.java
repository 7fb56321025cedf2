/*
 * Drives OrionSensorFusion with fake events from Robolectric's ShadowSensorManager and records
 * what its listener hears as strings in mEvents. Orientation updates come from gyroscope samples
 * once accelerometer readings have arrived, and magnetometer readings too unless the magnetometer
 * is off. They happen only when samples are less than 500 ms apart. Display rotation is checked on
 * sensor events at most every 100 ms. The tests also check which sensors must register for fusion
 * to be available, and that stopping or destroying ends the listening.
 */
package fi.solnotec.orion360;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.example.ExampleLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrionSensorFusionTest {
    /**
     * Nanoseconds per millisecond, for sensor event timestamps.
     */
    private static final long MS = 1000000L;

    private Application mContext;
    private ShadowSensorManager mSensors;
    /**
     * Shared by every fusion in a test that registers mListener.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Orientation is recorded with one decimal per component, in w, x, y, z order.
     */
    private final OrionSensorFusion.Listener mListener = new OrionSensorFusion.Listener() {
        @Override
        public void onDeviceDisplayRotationChanged(int rotation) {
            mEvents.add("display " + rotation);
        }

        @Override
        public void onDeviceOrientationChanged(QuatF orientation) {
            mEvents.add("orientation " + orientation.toString(1));
        }
    };

    @Before
    public void setUp() {
        // The renderer's library is loaded with OrionContext.
        assertNull(OrionContext.getInstance());
        mContext = RuntimeEnvironment.getApplication();
        mSensors = shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * The sensors stay in the shadow manager, so later fusions built in the same test find them
     * too.
     */
    private OrionSensorFusion fusionWith(int... sensorTypes) {
        for (int type : sensorTypes) {
            mSensors.addSensor(ShadowSensor.newInstance(type));
        }
        OrionSensorFusion fusion = new OrionSensorFusion(mContext);
        fusion.registerOrientationChangeListener(mListener);
        return fusion;
    }

    /**
     * Every sensor type is sent the values (0, 0, 9.8) at the given timestamp.
     */
    private void send(int type, long nanos) {
        ExampleLauncher.sendSensorEvent(mSensors, type, nanos, 0, 0, 9.8f);
    }

    @Test
    public void sensorEventsBecomeOrientationUpdates() {
        OrionSensorFusion fusion = fusionWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        assertTrue(fusion.startListening());
        assertTrue(fusion.isListening());
        // The first update reports exactly this rotation, w, x, y, z = (0, 0, 1, 0).
        fusion.setViewingRotation(0, 0, 1, 0);

        // Gyroscope samples update the orientation only once accelerometer and magnetometer spoke.
        send(Sensor.TYPE_GYROSCOPE, 0);
        // The gyroscope samples at 0, 10 and 20 ms update nothing: by 20 ms only the accelerometer
        // has spoken.
        send(Sensor.TYPE_GYROSCOPE, 10 * MS);
        send(Sensor.TYPE_ACCELEROMETER, 15 * MS);
        send(Sensor.TYPE_GYROSCOPE, 20 * MS);
        assertTrue(mEvents.isEmpty());
        send(Sensor.TYPE_MAGNETIC_FIELD, 25 * MS);
        send(Sensor.TYPE_GYROSCOPE, 30 * MS);
        assertEquals("[orientation 0.0 0.0 1.0 0.0]", mEvents.toString());
        assertEquals(0, new QuatF(0, 0, 1, 0).diff(fusion.getOrientation()).x, 0f);

        // A gap of 500 ms or more updates nothing; a shorter one does.
        send(Sensor.TYPE_GYROSCOPE, 530 * MS);
        // The sample at 530 ms comes 500 ms after the one at 30 ms and is skipped. The sample at
        // 1029 ms comes 499 ms after 530 ms and updates, so the skipped sample still sets the time
        // base.
        assertEquals(1, mEvents.size());
        send(Sensor.TYPE_GYROSCOPE, 1029 * MS);
        assertEquals(2, mEvents.size());

        // The magnetometer off and on again: registered again, and fusion waits for its next reading.
        fusion.setMagnetometerEnabled(false);
        // Re-enabling registers the magnetometer again; the gyroscope at 1035 ms is ignored until
        // its reading at 1037 ms.
        fusion.setMagnetometerEnabled(true);
        SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(mSensors.hasListener(fusion, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        send(Sensor.TYPE_GYROSCOPE, 1035 * MS);
        assertEquals(2, mEvents.size());
        send(Sensor.TYPE_MAGNETIC_FIELD, 1037 * MS);
        send(Sensor.TYPE_GYROSCOPE, 1039 * MS);
        assertEquals(3, mEvents.size());

        // Stopped listening: no updates.
        fusion.stopListening();
        assertFalse(fusion.isListening());
        send(Sensor.TYPE_GYROSCOPE, 1049 * MS);
        assertEquals(3, mEvents.size());
        fusion.destroy();
    }

    @Test
    public void fusionNeedsTheSensorsUnlessTheMagnetometerIsOff() {
        // Sensors that cannot be registered turn fusion off.
        mSensors.setForceListenersToFail(true);
        // With every registration failing, fusion is neither available nor enabled, and it can be
        // neither enabled nor started.
        OrionSensorFusion none = fusionWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        assertFalse(none.isAvailable());
        assertFalse(none.isEnabled());
        assertFalse(none.setEnabled(true));
        assertFalse(none.startListening());
        mSensors.setForceListenersToFail(false);

        // With registration working again, a new fusion is available and enabled but does not
        // listen until started.
        OrionSensorFusion all = new OrionSensorFusion(mContext);
        assertTrue(all.isAvailable());
        assertTrue(all.isEnabled());
        assertFalse(all.isListening());
        // Once disabled, it cannot start; setEnabled returns false when disabling and true when
        // enabling, which also starts listening.
        assertFalse(all.setEnabled(false));
        assertFalse(all.startListening());
        assertTrue(all.setEnabled(true));
        assertTrue(all.isListening());
        all.stopListening();

        // Without the magnetometer, accelerometer and gyroscope are enough.
        OrionSensorFusion noMagnetometer = new OrionSensorFusion(mContext);
        // The failing fusion above never listened, so the one event counted below comes from this
        // fusion.
        noMagnetometer.registerOrientationChangeListener(mListener);
        noMagnetometer.setMagnetometerEnabled(false);
        assertTrue(noMagnetometer.startListening());
        send(Sensor.TYPE_ACCELEROMETER, 10000 * MS);
        send(Sensor.TYPE_GYROSCOPE, 10000 * MS);
        send(Sensor.TYPE_GYROSCOPE, 10010 * MS);
        assertEquals(1, mEvents.size());
    }

    @Test
    public void displayRotationChangesReachTheListeners() {
        OrionSensorFusion fusion = fusionWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        fusion.startListening();
        WindowManager windows = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_90 reaches the listener as 90 degrees on the next accelerometer event.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(Sensor.TYPE_ACCELEROMETER, 200 * MS);
        assertEquals("[display 90]", mEvents.toString());
        // Checked at most every 100 ms.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // 250 ms is only 50 ms after the last check, so 270 is not seen until the event at 400 ms.
        send(Sensor.TYPE_ACCELEROMETER, 250 * MS);
        assertEquals(1, mEvents.size());
        send(Sensor.TYPE_ACCELEROMETER, 400 * MS);
        assertEquals("[display 90, display 270]", mEvents.toString());

        // With updates off, the requested rotation is used.
        fusion.setViewportRotationUpdatesEnabled(false);
        // The requested 180 is reported at 410 ms, only 10 ms after the last check.
        fusion.setViewportRotation(180);
        send(Sensor.TYPE_ACCELEROMETER, 410 * MS);
        assertEquals("[display 90, display 270, display 180]", mEvents.toString());

        // Destroyed while listening: the listeners go with it.
        fusion.destroy();
        assertFalse(mSensors.hasListener(fusion));
    }
}
