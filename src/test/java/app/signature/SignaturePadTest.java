/*
 * Feeds synthetic touch strokes into the signature pad that SignatureManager adds to a layout,
 * then checks what the manager reports. startPad lays out a 400x200 frame, starts the manager on
 * it, and lays out the pad the manager added as the frame's first child. stroke sends one down,
 * move and up sequence to that pad. The tests read back the point text from getHelpText, the
 * pressure range, the bitmap, and the JSON that DigitalizedJson builds from the points and the
 * manager's settings.
 */
package app.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The handwritten signature pad: strokes drawn with touch events become the biometric JSON. */
@RunWith(RobolectricTestRunner.class)
public class SignaturePadTest {

    /**
     * No layout pass runs in the test, so the frame and then the pad are measured and laid out by
     * hand. The pad is taken as child 0 of the frame once start has added it.
     */
    static View startPad(Activity activity) {
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 200);
        SignatureManager.getInstance().start(frame, activity, null);
        View pad = frame.getChildAt(0);
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        return pad;
    }

    /** One stroke from (x0,y) to (x1,y) in steps, with the given pressures. */
    public static void stroke(View pad, float x0, float x1, float y, float... pressures) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < pressures.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pressures.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Samples are spread evenly from x0 to x1. With four pressures from 10 to 200, the x
            // values are 10, 73.3, 136.7 and 200. At least two pressures are needed, since the
            // first sample is the down and the last is the up.
            float x = x0 + (x1 - x0) * i / (pressures.length - 1);
            // Samples are 10 ms apart from one shared down time, with size 1, unit precision and
            // no meta state.
            MotionEvent event = MotionEvent.obtain(down, down + 10L * i, action, x, y, pressures[i], 1f, 0, 1f, 1f, 0, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void drawnStrokeBecomesTheBiometricJson() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View pad = startPad(activity);
        stroke(pad, 10, 200, 100, 0.2f, 0.5f, 0.9f, 0.4f);
        String points = SignatureManager.getInstance().getHelpText();
        assertNotNull(points);
        JSONObject json = new JSONObject(DigitalizedJson.buildJson(activity, points, SignatureManager.getInstance().getSettings()));
        // The xhdpi qualifier gives a 320 dpi screen, which the JSON reports as ppi 320.0.
        assertEquals("320.0", json.getJSONObject("device").getJSONObject("specs").getJSONObject("screen").getString("ppi"));
        JSONArray strokes = json.getJSONObject("data").getJSONArray("strokes");
        assertTrue(strokes.length() > 0);
        assertNotNull(SignatureManager.getInstance().getBitmap());
    }

    @Test
    public void emptyPadHasNoSignature() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startPad(activity);
        // With no stroke drawn, the point text is null.
        assertNull(SignatureManager.getInstance().getHelpText());
    }

    @Test
    public void pressureRangeFollowsTheStrokes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View pad = startPad(activity);
        stroke(pad, 10, 200, 100, 0.2f, 0.9f, 0.3f);
        assertEquals(0.2f, SignatureManager.getInstance().getMinPressure(), 0.01f);
        assertEquals(0.9f, SignatureManager.getInstance().getMaxPressure(), 0.01f);
        // The first stroke's range is 0.2 to 0.9. After clear, the second stroke alone gives 0.5
        // to 0.6, so clear resets the range.
        SignatureManager.getInstance().clear();
        stroke(pad, 10, 200, 100, 0.5f, 0.6f);
        assertEquals(0.5f, SignatureManager.getInstance().getMinPressure(), 0.01f);
        assertEquals(0.6f, SignatureManager.getInstance().getMaxPressure(), 0.01f);
    }

    @Test
    public void liftWithBatchedSamplesClosesTheStrokeOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View pad = startPad(activity);
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0.5f, 1f, 0, 1f, 1f, 0, 0);
        pad.dispatchTouchEvent(press);
        MotionEvent lift = MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 20, 100, 0.5f, 1f, 0, 1f, 1f, 0, 0);
        // addBatch makes (30,100) the lift's current sample and keeps (20,100) as a batched
        // history sample, so one up event carries two points.
        lift.addBatch(down + 20, 30, 100, 0.4f, 1f, 0);
        pad.dispatchTouchEvent(lift);
        stroke(pad, 10, 200, 150, 0.3f, 0.6f, 0.2f);
        JSONArray strokes = new JSONArray(SignatureManager.getInstance().getHelpText());
        // The batched lift must end the first stroke only once, so the helper's stroke lands as
        // the second entry.
        assertEquals(2, strokes.length());
        assertEquals(2, strokes.getJSONArray(1).length());
    }
}
