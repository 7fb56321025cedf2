/*
 * Exercises OrionImageView through the OrionSurfaceView API under Robolectric. It covers
 * configuration copies, refusal of unknown or licensed options, sensor-driven viewing rotation,
 * touch gestures and tag bookkeeping. Each test shows a fresh view in the activity from
 * ViewTestCase, and most start a GL surface through ExampleLauncher.startSurface. Sensor events
 * and touches are injected through ExampleLauncher. The private tag map and its TagData entries
 * are read or filled by reflection, so tag behaviour can be checked past the licence check that
 * createTag runs.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionViewConfig.ImageFX;
import fi.solnotec.orion360.OrionViewConfig.Layout;
import fi.solnotec.orion360.OrionViewConfig.Mapping;
import fi.solnotec.orion360.OrionViewConfig.Projection;
import fi.solnotec.orion360.example.ExampleLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrionSurfaceViewTest extends ViewTestCase {

    /**
     * Compares all four components with a 1e-5 tolerance, so float rounding in the view's rotation
     * maths does not fail a check; q and -q count as different here.
     */
    private static void assertQuat(QuatF expected, QuatF actual) {
        assertEquals(expected.w, actual.w, 1e-5f);
        assertEquals(expected.x, actual.x, 1e-5f);
        assertEquals(expected.y, actual.y, 1e-5f);
        assertEquals(expected.z, actual.z, 1e-5f);
    }

    /**
     * Component-wise check of a vector against expected coordinates, with the same 1e-5 tolerance
     * as assertQuat.
     */
    private static void assertVec(float x, float y, float z, Vec3F actual) {
        assertEquals(x, actual.x, 1e-5f);
        assertEquals(y, actual.y, 1e-5f);
        assertEquals(z, actual.z, 1e-5f);
    }

    @Test
    public void viewConfigurationIsKeptAppliedAndCopied() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        // A fresh view reports these defaults; the projection and the 0.8 zoom are the values
        // applyDefaultConfig is later checked to restore.
        OrionViewConfig config = view.getCurrentConfigCopy();
        assertEquals(Layout.FULL, config.getSourceLayout());
        assertEquals(Layout.FULL, config.getTargetLayout());
        assertEquals(Mapping.SPHERE, config.getMapping());
        assertEquals(Projection.RECTILINEAR, config.getProjection());
        assertEquals(ImageFX.NONE, config.getImageFX());
        assertEquals(60f, config.getFov(), 0f);
        assertEquals(0.8f, config.getZoom(), 0f);

        // Applied before the GL context exists: kept, and applied when the context comes.
        config.setZoom(1.25f);
        config.setProjection(Projection.MIRRORBALL);
        view.applyConfig(config);
        // Changing the caller's object after applyConfig must not reach the view, so applyConfig
        // keeps its own copy as well.
        config.setProjection(Projection.SOURCE);
        assertEquals("the copy is the caller's own", Projection.MIRRORBALL,
            view.getCurrentConfigCopy().getProjection());
        ExampleLauncher.startSurface(view, 320, 240);
        // Reads 1.25 rather than the default 0.8, showing the pending config took effect with the
        // surface.
        assertEquals(1.25f, view.getViewportZoom(), 0f);

        // Single-field setters update the stored config too, so a later copy reflects each of
        // them.
        view.setProjection(Projection.LITTLEPLANET);
        view.setImageFX(ImageFX.SEPIA);
        view.setSourceLayout(Layout.SPLIT_VERTICAL);
        config = view.getCurrentConfigCopy();
        assertEquals(Projection.LITTLEPLANET, config.getProjection());
        assertEquals(ImageFX.SEPIA, config.getImageFX());
        assertEquals(Layout.SPLIT_VERTICAL, config.getSourceLayout());

        // Restores both the stored configuration and the live viewport zoom, undoing the 1.25 set
        // above.
        view.applyDefaultConfig();
        assertEquals(Projection.RECTILINEAR, view.getCurrentConfigCopy().getProjection());
        assertEquals(0.8f, view.getViewportZoom(), 0f);
    }

    @Test
    public void unknownValuesAreRefusedAndTheOldValueKept() {
        OrionImageView view = show(new OrionImageView(mActivity));
        try {
            // Each setter must throw for UNKNOWN; fail() catches a setter that quietly accepts it.
            view.setSourceLayout(Layout.UNKNOWN);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        try {
            view.setTargetLayout(Layout.UNKNOWN);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        try {
            view.setProjection(Projection.UNKNOWN);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        try {
            view.setImageFX(ImageFX.UNKNOWN);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        // UNKNOWN mapping is tried through a whole config, which also carries a SOURCE projection;
        // neither may reach the view when applyConfig throws.
        OrionViewConfig unknownMapping = view.getCurrentConfigCopy();
        unknownMapping.setMapping(Mapping.UNKNOWN);
        unknownMapping.setProjection(Projection.SOURCE);
        try {
            view.applyConfig(unknownMapping);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        // After five refused calls the config still holds every default, so a refused value leaves
        // the previous one in place.
        OrionViewConfig config = view.getCurrentConfigCopy();
        assertEquals(Layout.FULL, config.getSourceLayout());
        assertEquals(Layout.FULL, config.getTargetLayout());
        assertEquals(Mapping.SPHERE, config.getMapping());
        assertEquals(Projection.RECTILINEAR, config.getProjection());
        assertEquals(ImageFX.NONE, config.getImageFX());

        // The same rules are exposed as queries; isSupportedProjection and isSupportedImageFX take
        // the config they would join as a second argument.
        assertFalse(view.isSupported(unknownMapping));
        assertTrue(view.isSupported(config));
        assertFalse(view.isSupportedSourceLayout(Layout.UNKNOWN));
        assertFalse(view.isSupportedTargetLayout(Layout.UNKNOWN));
        assertFalse(view.isSupportedMapping(Mapping.UNKNOWN));
        // CUBE is a supported mapping, and setMappingResetsTheConfigToDefaults uses it.
        assertTrue(view.isSupportedMapping(Mapping.CUBE));
        assertFalse(view.isSupportedProjection(Projection.UNKNOWN, config));
        assertFalse(view.isSupportedImageFX(ImageFX.UNKNOWN, config));
    }

    @Test
    public void splitTargetLayoutsNeedTheViewportSplitFeature() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        // Both the horizontal and the vertical split throw the licence exception and leave the
        // target layout at FULL.
        for (Layout split : new Layout[] {Layout.SPLIT_HORIZONTAL, Layout.SPLIT_VERTICAL}) {
            try {
                view.setTargetLayout(split);
                fail("a split target layout needs a licence");
            } catch (OrionImageView.LicenseVerificationException expected) {
            }
            assertEquals(Layout.FULL, view.getCurrentConfigCopy().getTargetLayout());
        }
        // The whole-config path is gated the same way as the setter.
        OrionViewConfig split = view.getCurrentConfigCopy();
        split.setTargetLayout(Layout.SPLIT_HORIZONTAL);
        try {
            view.applyConfig(split);
            fail("a split target layout needs a licence");
        } catch (OrionImageView.LicenseVerificationException expected) {
        }
        assertEquals(Layout.FULL, view.getCurrentConfigCopy().getTargetLayout());
        // The stacked split is not a licensed one.
        view.setTargetLayout(Layout.SPLIT_STACKED);
        assertEquals(Layout.SPLIT_STACKED, view.getCurrentConfigCopy().getTargetLayout());
    }

    @Test
    public void setMappingResetsTheConfigToDefaults() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        // LITTLEPLANET is set first so that the reset of the projection by setMapping is visible.
        view.setProjection(Projection.LITTLEPLANET);
        view.setMapping(Mapping.CUBE);
        OrionViewConfig config = view.getCurrentConfigCopy();
        assertEquals(Mapping.CUBE, config.getMapping());
        // Changing the mapping put the projection back to its default RECTILINEAR.
        assertEquals(Projection.RECTILINEAR, config.getProjection());

        // SOURCE is set so that a failed setMapping can be shown not to reset it.
        view.setProjection(Projection.SOURCE);
        try {
            view.setMapping(Mapping.UNKNOWN);
            fail();
        } catch (OrionViewConfig.NotSupportedException expected) {
        }
        // The refused mapping changed nothing: the check runs before any reset to defaults.
        assertEquals(Mapping.CUBE, view.getCurrentConfigCopy().getMapping());
        assertEquals(Projection.SOURCE, view.getCurrentConfigCopy().getProjection());
    }

    /**
     * Registers shadow accelerometer, magnetometer and gyroscope sensors with the activity's
     * SensorManager; viewingRotationAndZoom calls it before view.onResume.
     */
    private ShadowSensorManager addSensors() {
        ShadowSensorManager sensors =
            shadowOf((SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /** Accelerometer, magnetometer and two gyroscope samples: one fusion update. */
    private static void fuse(ShadowSensorManager sensors, long nanos) {
        // Gravity of 9.8 along z and a field of 20 along x describe a device lying still; all
        // gyroscope rates are zero, so the fused orientation does not turn between calls.
        ExampleLauncher.sendSensorEvent(sensors, Sensor.TYPE_ACCELEROMETER, nanos, 0, 0, 9.8f);
        ExampleLauncher.sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, nanos, 20, 0, 0);
        ExampleLauncher.sendSensorEvent(sensors, Sensor.TYPE_GYROSCOPE, nanos, 0, 0, 0);
        // The second gyroscope sample comes 10 ms (10,000,000 ns) after the first.
        ExampleLauncher.sendSensorEvent(sensors, Sensor.TYPE_GYROSCOPE, nanos + 10000000L, 0, 0, 0);
    }

    @Test
    public void viewingRotationAndZoom() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        ShadowSensorManager sensors = addSensors();
        OrionViewConfig config = view.getCurrentConfigCopy();
        // 0.5 rad about X, checked against the viewing rotation after the first fusion updates.
        QuatF defaultRotation = QuatF.fromRotationAxisX(0.5);
        config.setDefaultViewRotation(defaultRotation);
        view.applyConfig(config);
        config.setDefaultViewRotation(QuatF.fromRotationAxisY(1)); // the view keeps its own copy
        // onResume runs after addSensors and before the surface start, so the sensors are present
        // when the view resumes.
        view.onResume();
        ExampleLauncher.startSurface(view, 320, 240);

        // The first orientation event applies the default view rotation, once.
        fuse(sensors, 1000000000L);
        // Timestamps step by one second (1,000,000,000 ns) per update and only ever increase.
        fuse(sensors, 2000000000L);
        assertQuat(defaultRotation, view.getViewingRotation());

        // Each setter is followed by a fusion update before the read, so the result is the
        // rotation as the sensor path leaves it.
        view.setViewingRotationFromYawPitchRoll(90, 10, 0);
        fuse(sensors, 3000000000L);
        // The expected quaternion is built from half angles: yaw 90 gives 45 degrees and pitch 10
        // gives 5, combining a turn about Y with a turn about X; roll 0 adds nothing.
        double c5 = Math.cos(Math.toRadians(5)), s5 = Math.sin(Math.toRadians(5));
        double c45 = Math.cos(Math.toRadians(45)), s45 = Math.sin(Math.toRadians(45));
        assertQuat(new QuatF(c5 * c45, s5 * c45, c5 * s45, s5 * s45), view.getViewingRotation());

        // Both the quaternion setter and the four-float setter are read back against QuatF(w, x,
        // y, z) in the same order.
        view.setViewingRotation(new QuatF(0, 1, 0, 0));
        fuse(sensors, 4000000000L);
        assertQuat(new QuatF(0, 1, 0, 0), view.getViewingRotation());
        view.setViewingRotation(0, 0, 0, 1);
        fuse(sensors, 5000000000L);
        assertQuat(new QuatF(0, 0, 0, 1), view.getViewingRotation());
        // Pi radians at the horizon equals a plain Y rotation of pi, so the horizon form adds no
        // pitch or roll.
        view.setViewingRotationAtHorizon((float) Math.PI);
        fuse(sensors, 6000000000L);
        assertQuat(QuatF.fromRotationAxisY(Math.PI), view.getViewingRotation());

        // Setting the zoom directly also updates the stored config.
        view.setViewportZoom(2.5f);
        assertEquals(2.5f, view.getViewportZoom(), 0f);
        assertEquals(2.5f, view.getCurrentConfigCopy().getZoom(), 0f);
    }

    @Test
    public void touchDragPinchAndClick() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        // The surface takes the laid-out view's size, so cx and cy below are the centre of both.
        ExampleLauncher.startSurface(view, view.getWidth(), view.getHeight());
        final List<String> calls = new ArrayList<>();
        view.setOnClickListener(new OrionSurfaceView.OnClickListener() {
            @Override
            public void onClick(OrionSurfaceView v, MotionEvent event) {
                calls.add("click");
            }
        });
        view.setOnPointingListener(new OrionSurfaceView.OnPointingListener() {
            @Override
            public void onPointingBegins(OrionSurfaceView v, PointF screen, Vec3F perspective, Vec3F scene) {
                calls.add("begins " + screen.x);
            }

            @Override
            public void onPointingEnds(OrionSurfaceView v, PointF screen, Vec3F perspective, Vec3F scene) {
                calls.add("ends " + screen.x);
            }
        });
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The click threshold scales with horizontal density as xdpi / 30, e.g. 8 px at 240 dpi.
        float hysteresis = mActivity.getResources().getDisplayMetrics().xdpi / 30.0f;

        // A press that moves less than the hysteresis is a click.
        ExampleLauncher.touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        // One pixel under the threshold, so the press still counts as a click.
        ExampleLauncher.touch(view, MotionEvent.ACTION_MOVE, cx + hysteresis - 1, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_UP, cx + hysteresis - 1, cy);
        // Three callbacks arrive, and the first two are begins and click; a press at the view's
        // centre reports screen x 0.0.
        assertEquals(3, calls.size());
        assertEquals("begins 0.0", calls.get(0));
        assertEquals("click", calls.get(1));
        // More is a drag: no click.
        calls.clear();
        ExampleLauncher.touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        // One pixel past the threshold turns the gesture into a drag, and the further move to cx +
        // 40 keeps it one.
        ExampleLauncher.touch(view, MotionEvent.ACTION_MOVE, cx + hysteresis + 1, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_MOVE, cx + 40, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_UP, cx + 40, cy);
        // Only begins and ends arrive: a drag never fires the click listener.
        assertEquals(2, calls.size());
        assertTrue(calls.get(1).startsWith("ends"));

        // Two fingers more than 10 px apart zoom by the change of their distance.
        float zoom = view.getViewportZoom();
        // Finger separation goes from 20 to 40 px, a ratio of 2, so the zoom doubles.
        pinch(view, cx, cy, 20, 40);
        assertEquals(zoom * 2, view.getViewportZoom(), 1e-5f);
        assertEquals(zoom * 2, view.getCurrentConfigCopy().getZoom(), 1e-5f);
        // Closer than that, they do not.
        pinch(view, cx, cy, 8, 40);
        assertEquals(zoom * 2, view.getViewportZoom(), 1e-5f);
    }

    private static void pinch(OrionSurfaceView view, float cx, float cy, float from, float to) {
        // Pointer index 1 shifted into the action bits marks the second finger for POINTER_DOWN
        // and POINTER_UP.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ExampleLauncher.touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        // The first finger stays at the centre; the second starts 'from' px to the right and then
        // moves to 'to' px, so the separation changes from 'from' to 'to'.
        ExampleLauncher.touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer, cx, cy, cx + from, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_MOVE, cx, cy, cx + to, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_POINTER_UP | pointer, cx, cy, cx + to, cy);
        ExampleLauncher.touch(view, MotionEvent.ACTION_UP, cx, cy);
    }

    /** The view's stored tag data, by tag. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Object> storedTags(OrionSurfaceView view) throws Exception {
        // Reads the private mTags field by reflection; the cast is unchecked, so a different map
        // type would fail only when its entries are used.
        Field tags = OrionSurfaceView.class.getDeclaredField("mTags");
        tags.setAccessible(true);
        return (Map<Integer, Object>) tags.get(view);
    }

    /** What createTag does once its licence check has passed. */
    private static void createTagBehindTheCheck(OrionSurfaceView view, int tag) throws Exception {
        // TagData is a private nested class, reached by its binary name with $ and its no-argument
        // constructor.
        Constructor<?> data = Class.forName(OrionSurfaceView.class.getName() + "$TagData").getDeclaredConstructor();
        data.setAccessible(true);
        storedTags(view).put(tag, data.newInstance());
        // Besides the entry in the view's map, the tag is registered with the shared OrionContext
        // instance.
        OrionContext.getInstance().createTag(tag);
    }

    @Test
    public void tagsBehindTheCheck() throws Exception {
        OrionImageView view = show(new OrionImageView(mActivity));
        try {
            // Without the tags feature createTag throws and creates no tag 1, so getTagLocation
            // then returns null.
            view.createTag(1);
            fail("tags need the tags feature");
        } catch (OrionImageView.LicenseVerificationException expected) {
        }
        assertNull(view.getTagLocation(1));
        createTagBehindTheCheck(view, 1);
        createTagBehindTheCheck(view, 2);

        // A location is stored as a unit direction: (0, 0, -5) reads back as (0, 0, -1).
        view.setTagLocation(1, 0, 0, -5);
        assertVec(0, 0, -1, view.getTagLocation(1));
        // A near-zero vector such as (0.001, 0, 0) leaves the previous direction in place and is
        // not normalised.
        view.setTagLocation(1, 0.001f, 0, 0);
        assertVec(0, 0, -1, view.getTagLocation(1));

        // The location follows the rotation: (0, 0, -1) turned 90 degrees about Y.
        view.setTagRotation(2, QuatF.fromRotationAxisY(Math.PI / 2));
        assertVec(1, 0, 0, view.getTagLocation(2));
        // Angle 0 brings the location back to (0, 0, -1), so a new rotation replaces the old one
        // and does not compose with it.
        view.setTagRotation(2, QuatF.fromRotationAxisY(0));
        assertVec(0, 0, -1, view.getTagLocation(2));
        // Scale, alpha, translation and asset name are only set here, so the surface rebuild below
        // runs with a fully filled tag.
        view.setTagScale(2, 2, 2);
        view.setTagAlpha(2, 0.5f);
        view.setTagTranslation(2, 0.1f, 0.2f);
        view.setTagAssetFilename(2, "tag.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setTagBitmap(2, bitmap);
        assertTrue("the caller's bitmap is recycled", bitmap.isRecycled());

        // A new surface rebuilds the tags from their stored data.
        ExampleLauncher.startSurface(view, 320, 240);
        // Calling onSurfaceCreated again after startSurface rebuilds the tags a second time; null
        // GL arguments are enough for that.
        view.onSurfaceCreated(null, null);
        // Both directions survive the rebuild unchanged.
        assertVec(0, 0, -1, view.getTagLocation(1));
        assertVec(0, 0, -1, view.getTagLocation(2));

        // A hidden tag reports no location, like a tag that was never created.
        view.hideTag(1);
        assertNull(view.getTagLocation(1));
        // A hidden tag keeps no rotation, which a new surface would show again.
        view.hideTag(2);
        // Reads the stored TagData and its private rotation field by reflection.
        Object hidden = storedTags(view).get(2);
        Field rotation = hidden.getClass().getDeclaredField("rotation");
        rotation.setAccessible(true);
        assertNull(rotation.get(hidden));
        // Deleting a hidden tag also leaves no location.
        view.deleteTag(2);
        assertNull(view.getTagLocation(2));
        createTagBehindTheCheck(view, 3);
        // Tag 3 is made visible before each bulk call, so hideAllTags and deleteAllTags are each
        // checked on a tag that had a location.
        view.setTagLocation(3, 1, 0, 0);
        view.hideAllTags();
        assertNull(view.getTagLocation(3));
        view.setTagLocation(3, 1, 0, 0);
        view.deleteAllTags();
        assertNull(view.getTagLocation(3));
    }
}
