package fi.solnotec.orion360;

import android.app.Activity;
import android.view.ViewGroup;

import fi.solnotec.orion360.example.ExampleLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Views under test live in an Activity, as in an app, laid out once shown; the Activity is
 * destroyed after each test, which destroys the OrionContext with the last view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewTestCase {
    ActivityController<Activity> mController;
    Activity mActivity;

    @Before
    public void createActivity() {
        // setup() drives the Activity through to resumed before any view is added.
        mController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void destroyActivity() {
        // Runs the lifecycle in device order: pause, stop, destroy.
        mController.pause().stop().destroy();
    }

    <V extends OrionSurfaceView> V show(V view) {
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view);
        // Runs pending main-looper work so the view is attached and laid out before the test uses
        // it.
        ExampleLauncher.idle();
        return view;
    }
}
