/*
 * Builds two equal panorama views, sends each one's GL context, click and pointing callbacks to
 * one shared console printer, and loads the image and video on every start. onCreate must run
 * first, because onStart, onResume and onPause all use the two view fields it fills. The launcher
 * reads these package-private fields directly, so their names and visibility are part of how the
 * example is driven.
 */
package fi.solnotec.orion360.example;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionImageView;
import fi.solnotec.orion360.OrionSurfaceView;
import fi.solnotec.orion360.OrionVideoView;

import java.util.Arrays;

/**
 * The example app: an image view and a video view in its layout. It forwards its pause and
 * resume to them, listens to their context status, clicks and pointing, and on start sets the
 * image and the video that its intent names. Each is refused without a licence: the refusal and
 * its reports are printed, and the app goes on.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra keys for the two paths. The launcher puts its paths under these same keys,
     * which is how onStart finds them.
     */
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_VIDEO = "video";

    /**
     * Filled once in onCreate and never replaced, so every later lifecycle call works on the same
     * two views.
     */
    OrionImageView mImageView;
    OrionVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageView = new OrionImageView(this);
        mVideoView = new OrionVideoView(this);
        listen(mImageView, "image");
        listen(mVideoView, "video");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with a weight of 1 on both children splits the vertical space equally: a
        // 1000-pixel-high layout gives each view 500 pixels.
        layout.addView(mImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mVideoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /**
     * Registers the same three listeners on either view; name only labels the printed lines, which
     * lets both views share this code.
     */
    private void listen(OrionSurfaceView view, final String name) {
        view.setOnContextStatusChangeListener(new OrionSurfaceView.OnContextStatusChangeListener() {
            @Override
            public void onContextStatusChanged(boolean is_available) {
                print(name + " view: GL context available = " + is_available);
            }
        });
        view.setOnClickListener(new OrionSurfaceView.OnClickListener() {
            @Override
            public void onClick(OrionSurfaceView v, MotionEvent event) {
                print(name + " view: click at (" + event.getX() + ", " + event.getY() + ")");
            }
        });
        view.setOnPointingListener(new OrionSurfaceView.OnPointingListener() {
            @Override
            public void onPointingBegins(OrionSurfaceView v, PointF screen, Vec3F perspective, Vec3F scene) {
                print(name + " view: pointing begins at " + screen + ", scene " + scene);
            }

            @Override
            public void onPointingEnds(OrionSurfaceView v, PointF screen, Vec3F perspective, Vec3F scene) {
                print(name + " view: pointing ends at " + screen + ", scene " + scene);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, including a start after a stop, so the paths are set again
        // each time. Each path has its own try, so a refused image does not stop the video from
        // being tried.
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        try {
            mImageView.setImagePath(image);
            print("image set: " + image);
        } catch (OrionImageView.LicenseVerificationException e) {
            printRefusal("image " + image, e);
        }
        String video = getIntent().getStringExtra(EXTRA_VIDEO);
        try {
            mVideoView.setVideoPath(video);
            print("video set: " + video);
        } catch (OrionImageView.LicenseVerificationException e) {
            printRefusal("video " + video, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views resume after the activity, and onPause below pauses them before it, so each
        // view's active span lies inside the activity's own.
        mImageView.onResume();
        mVideoView.onResume();
    }

    @Override
    protected void onPause() {
        mImageView.onPause();
        mVideoView.onPause();
        super.onPause();
    }

    /**
     * Arrays.toString prints the reports as "[a, b]", or "null" when the exception holds no report
     * array.
     */
    static void printRefusal(String what, OrionImageView.LicenseVerificationException e) {
        print(what + " refused: " + e.getMessage() + ", licence reports " + Arrays.toString(e.validationReports));
    }

    /**
     * Every line gets the "[example]" prefix, which keeps the example's output apart from the rest
     * of the test runner's log.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
