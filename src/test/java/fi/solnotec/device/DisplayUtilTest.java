package fi.solnotec.device;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {

    @Test
    public void vrOffsetsFromTheDisplaySize() {
        // 720 x 350 dp at 2 pixels a dp.
        RuntimeEnvironment.setQualifiers("w720dp-h350dp-xhdpi");
        Context context = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ShadowDisplay shadow = shadowOf(display);
        // 1440 x 700 pixels at 254 ppi: 144 x 70 mm.
        shadow.setXdpi(254);
        // 254 ppi is 10 pixels a millimetre, so 1440 pixels make 144 mm.
        shadow.setYdpi(254);
        DisplayUtil util = new DisplayUtil(context);

        // Half the width is 72 mm; a 64 mm IPD moves the left image (72 - 64) / 2 = 4 mm, 4 / 72.
        assertEquals(4f / 72f, util.getVrIpdOffset(64), 1e-4f);
        // An IPD equal to half the width gives no offset.
        assertEquals(0, util.getVrIpdOffset(72), 1e-4f);
        // Half the height is 35 mm; an edge 38 mm away is 3 mm beyond it, 3 / 70 of the height.
        assertEquals(3f / 70f, util.getVrEdgeOffset(38, 0), 1e-4f);
        // The second argument cancels the 3 mm beyond half the height, so the offset is zero.
        assertEquals(0, util.getVrEdgeOffset(38, 3), 1e-4f);
        // Exact: compared with no tolerance.
        assertEquals(1.0f, util.getVrScaleFactor(), 0f);

        // Values are read again on update().
        RuntimeEnvironment.setQualifiers("w360dp-h350dp-xhdpi");
        // xdpi is set again for the new display: 720 pixels at 10 a millimetre make 72 mm, half of
        // it 36.
        shadow.setXdpi(254);
        util.update();
        assertEquals(0, util.getVrIpdOffset(36), 1e-4f);
    }
}
