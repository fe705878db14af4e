package com.flyco.dialog.widget.popup.base;

import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in for the bubble popup base of a dialog library that is not served here: a dialog with
 * the subclass's content view, in a bubble of the given colour, shown just below an anchor view.
 * Animations are not played.
 */
public abstract class BaseBubblePopup<T extends BaseBubblePopup<T>> extends Dialog {

    protected Context mContext;
    protected View mAnchorView;
    private int bubbleColor = 0xFFFFFFFF;
    private boolean dimEnabled;

    public BaseBubblePopup(Context context) {
        super(context);
        mContext = context;
    }

    /** The popup's content. */
    public abstract View onCreateBubbleView();

    /** Runs once the content view exists, before the popup shows. */
    public void setUiBeforShow() {
    }

    @SuppressWarnings("unchecked")
    public T anchorView(View anchorView) {
        mAnchorView = anchorView;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T bubbleColor(int color) {
        bubbleColor = color;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T showAnim(AnimatorSet animation) {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dismissAnim(AnimatorSet animation) {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dimEnabled(boolean enabled) {
        dimEnabled = enabled;
        return (T) this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        View content = onCreateBubbleView();
        content.setBackgroundColor(bubbleColor);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            if (dimEnabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (mAnchorView != null) {
                int[] location = new int[2];
                mAnchorView.getLocationOnScreen(location);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = location[0];
                params.y = location[1] + mAnchorView.getHeight();
                window.setAttributes(params);
            }
        }
        setUiBeforShow();
    }
}
