/*
 * Drives the example activity with Robolectric and acts as its GL thread, creating each view's EGL
 * context and calling its surface and frame callbacks directly. Once both views are sized and
 * drawn, it plays scripted touches, sensor readings and configuration calls on the image view and
 * prints what the view reports after each one. Sensors are registered after create, the first
 * point where the activity exists, and before start and resume run. The run ends with a pause and
 * resume cycle and a full teardown, running the main looper after the steps that may post work.
 */
package fi.solnotec.orion360.example;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import fi.solnotec.orion360.OrionImageView;
import fi.solnotec.orion360.OrionSurfaceView;
import fi.solnotec.orion360.OrionViewConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app with Robolectric as the Android host, and plays the host's part: the GL
 * thread's surface and frames, touches and sensor events. Run it with the README's example
 * command; -Dexample.image and -Dexample.video name the files to show.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Each of these types is registered as present on the shadow sensor manager and then sent one
     * reading.
     */
    private static final int[] SENSORS = {
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};

    @Test
    public void run() throws Exception {
        // The system properties pick the files, and the defaults apply when they are not set, so
        // the run needs no arguments.
        Intent intent = new Intent()
            .putExtra(ExampleActivity.EXTRA_IMAGE, System.getProperty("example.image", "/sdcard/pano.jpg"))
            .putExtra(ExampleActivity.EXTRA_VIDEO, System.getProperty("example.video", "/sdcard/video.mp4"));
        // Only create runs here, so the sensors can be added to the activity's sensor manager
        // before the activity is started and resumed.
        ActivityController<ExampleActivity> controller =
            Robolectric.buildActivity(ExampleActivity.class, intent).create();
        ExampleActivity activity = controller.get();
        ShadowSensorManager sensors =
            shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        for (int type : SENSORS) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        controller.start().resume().visible();

        // Robolectric runs no GL thread, so each view gets its surface at the size that layout
        // gave it, then three frames, from here.
        OrionSurfaceView[] views = {activity.mImageView, activity.mVideoView};
        for (OrionSurfaceView view : views) {
            startSurface(view, view.getWidth(), view.getHeight());
            for (int i = 0; i < 3; i++) {
                view.onDrawFrame(null);
            }
        }
        // Runs the work that the surface and frame calls posted to the main looper, before the
        // touch events start.
        idle();

        OrionImageView view = activity.mImageView;
        float w = view.getWidth(), h = view.getHeight();
        ExampleActivity.print("image view size " + w + " x " + h + "; one-finger drag");
        // A one-finger drag at mid-height from 40% to 60% of the width. On a 1080-pixel-wide view
        // the finger moves from x 432 to x 648.
        touch(view, MotionEvent.ACTION_DOWN, w * 0.4f, h * 0.5f);
        touch(view, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.55f);
        touch(view, MotionEvent.ACTION_MOVE, w * 0.6f, h * 0.6f);
        touch(view, MotionEvent.ACTION_UP, w * 0.6f, h * 0.6f);
        ExampleActivity.print("two-finger pinch");
        touch(view, MotionEvent.ACTION_DOWN, w * 0.4f, h * 0.5f);
        // The second finger's pointer index goes in the action's index bits: 1 shifted by
        // ACTION_POINTER_INDEX_SHIFT marks pointer 1 as the one going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            w * 0.4f, h * 0.5f, w * 0.6f, h * 0.5f);
        // Both fingers move apart symmetrically, so the distance between them doubles from 0.2 to
        // 0.4 of the width.
        touch(view, MotionEvent.ACTION_MOVE, w * 0.3f, h * 0.5f, w * 0.7f, h * 0.5f);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            w * 0.3f, h * 0.5f, w * 0.7f, h * 0.5f);
        // Only one coordinate pair remains because the second finger was lifted by the preceding
        // pointer-up.
        touch(view, MotionEvent.ACTION_UP, w * 0.3f, h * 0.5f);
        ExampleActivity.print("zoom after the pinch: " + view.getViewportZoom());
        ExampleActivity.print("tap");
        touch(view, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.5f);
        touch(view, MotionEvent.ACTION_UP, w * 0.5f, h * 0.5f);

        // One timestamp serves the first readings. The gyroscope readings that follow are 10 ms
        // and 20 ms later, so their times keep increasing.
        long nanos = SystemClock.elapsedRealtimeNanos();
        for (int type : SENSORS) {
            // All three types get the same values; 9.8 on z is the gravity that a flat-lying
            // accelerometer reports.
            sendSensorEvent(sensors, type, nanos, 0.1f, 0.2f, 9.8f);
        }
        sendSensorEvent(sensors, Sensor.TYPE_GYROSCOPE, nanos + 10000000L, 0.1f, 0.0f, 0.0f);
        ExampleActivity.print("sensors: orientation control enabled = " + view.isOrientationSensorControlEnabled()
            + ", sensors available = " + view.hasOrientationSensors());

        view.setProjection(OrionViewConfig.Projection.LITTLEPLANET);
        view.setImageFX(OrionViewConfig.ImageFX.SEPIA);
        try {
            // UNKNOWN is refused with NotSupportedException, and the projection and image effect
            // set just before are left to be read from the configuration later.
            view.setProjection(OrionViewConfig.Projection.UNKNOWN);
        } catch (OrionViewConfig.NotSupportedException e) {
            ExampleActivity.print("refused: " + e.getMessage());
        }
        try {
            // The split target layout goes through the licence check, so it can be refused like
            // the content. The refusal is printed and the run goes on.
            view.setTargetLayout(OrionViewConfig.Layout.SPLIT_HORIZONTAL);
        } catch (OrionImageView.LicenseVerificationException e) {
            ExampleActivity.printRefusal("split target layout", e);
        }
        view.setViewingRotationFromYawPitchRoll(90, 10, 0);
        view.setViewportZoom(1.5f);
        // The fusion reads the rotation back on the next gyroscope event.
        sendSensorEvent(sensors, Sensor.TYPE_GYROSCOPE, nanos + 20000000L, 0.0f, 0.0f, 0.0f);

        OrionViewConfig config = view.getCurrentConfigCopy();
        ExampleActivity.print("config: source " + config.getSourceLayout() + ", target " + config.getTargetLayout()
            + ", mapping " + config.getMapping() + ", projection " + config.getProjection()
            + ", image FX " + config.getImageFX() + ", fov " + config.getFov() + ", zoom " + config.getZoom());
        ExampleActivity.print("viewing rotation: " + view.getViewingRotation());
        ExampleActivity.print("viewport zoom: " + view.getViewportZoom());

        // A pause and a resume before the teardown make the views go through their release on
        // pause and their setup on resume once more. The looper runs after the first pause and
        // after destroy.
        controller.pause();
        idle();
        controller.resume();
        controller.pause().stop().destroy();
        idle();
        ExampleActivity.print("destroyed");
    }

    /**
     * Creates the view's EGL context through its context factory, as GLSurfaceView's GL thread
     * does, then reports the surface created and its size.
     */
    public static EGLContext startSurface(OrionSurfaceView view, int width, int height) throws Exception {
        // The view's own factory makes the context, with the EGL10 instance from
        // EGLContext.getEGL(). The display and config arguments are null because nothing here
        // chooses them.
        EGLContext context = contextFactory(view).createContext((EGL10) EGLContext.getEGL(), null, null);
        // The calls then follow the order GLSurfaceView uses: surface created once, then surface
        // changed with the size.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, width, height);
        return context;
    }

    /** The view's EGL context factory, which GLSurfaceView keeps private to its GL thread. */
    public static GLSurfaceView.EGLContextFactory contextFactory(GLSurfaceView view) throws Exception {
        // Reflection reads the private field by its name; getDeclaredField throws
        // NoSuchFieldException if the platform class has no field of that name.
        Field field = GLSurfaceView.class.getDeclaredField("mEGLContextFactory");
        field.setAccessible(true);
        return (GLSurfaceView.EGLContextFactory) field.get(view);
    }

    /** Sends a touch event; coordinates are x, y pairs, one for each finger. */
    public static void touch(OrionSurfaceView view, int action, float... coordinates) {
        // Integer division drops an unpaired value: five coordinates give two fingers.
        int count = coordinates.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0, 1 and so on follow the order of the pairs, matching the pointer index
            // that the action bits name.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coordinates[2 * i];
            coords[i].y = coordinates[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now. The arguments after the coordinates are
        // meta state 0, button state 0, x and y precision 1, device 0, edge flags 0, source 0 and
        // flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // obtain takes the event from a pool, so it goes back with recycle once the view has
        // handled it.
        event.recycle();
    }

    public static void sendSensorEvent(ShadowSensorManager sensors, int type, long nanos, float... values) {
        // Each event carries a new sensor object of the given type, and the listeners receive that
        // object.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(values).build());
    }

    /** Runs what waits on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
