/*
 * Callback pair for a view's touch-down and touch-up motion events.
 */
package app.signature;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {

    void onTouchDown(View v, MotionEvent event);

    void onTouchUp(View v, MotionEvent event);

}
