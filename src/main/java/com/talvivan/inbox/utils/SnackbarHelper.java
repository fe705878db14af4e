/*
 * Wraps a long-duration Material Snackbar that uses the app's font and shows up to five lines of
 * text. It offers chained setters for text, colors, icon, action and duration, plus pass-throughs
 * to show, dismiss and query the bar. One constructor anchors the bar to the first child of the
 * activity's content view, the other to a given view. Both keep a context for resolving color
 * resources.
 */
package com.talvivan.inbox.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.talvivan.inbox.signe.R;

public class SnackbarHelper {

    private final Snackbar snackbar;
    private final Context context;

    /**
     * The activity's content view must already have a child, since the bar is attached to child 0.
     * Only this constructor also sets the text size to 16sp.
     */
    public SnackbarHelper(Activity activity) {
        Window window = activity.getWindow();
        ContentFrameLayout viewGroup = window.getDecorView().findViewById(android.R.id.content);
        View layoutView = viewGroup.getChildAt(0);
        this.snackbar = Snackbar.make(layoutView, "", Snackbar.LENGTH_LONG);
        TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        applyTypeface(activity, snackTextView);
        snackTextView.setMaxLines(5);
        snackTextView.setTextSize(16f);
        context = activity;
    }

    public SnackbarHelper(View layout) {
        this.snackbar = Snackbar.make(layout, "", Snackbar.LENGTH_LONG);
        TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        applyTypeface(layout.getContext(), snackTextView);
        snackTextView.setMaxLines(5);
        context = layout.getContext();
    }

    /**
     * A null context leaves the text view's typeface unchanged.
     */
    public void applyTypeface(Context context, TextView textView) {
        if(context != null) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.ubuntu_regular);
            textView.setTypeface(typeface);
        }
    }

    public void dismiss() {
        snackbar.dismiss();
    }

    public boolean isShown() {
        return snackbar.isShown();
    }

    /**
     * Uses setCallback, which replaces any callback set earlier instead of adding another.
     */
    public void addCallback(Snackbar.Callback callback) {
        snackbar.setCallback(callback);
    }

    public void show() {
        snackbar.show();
    }

    public SnackbarHelper setAction(String actionButtonText, final View.OnClickListener listener) {
        // A null listener is replaced with a no-op because Snackbar hides the action button when
        // given a null listener. With the no-op, the button still shows and tapping it dismisses
        // the bar.
        View.OnClickListener wrapped = listener != null?
                listener:
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                };

        snackbar.setAction(actionButtonText, wrapped);
        return this;
    }

    /**
     * Takes a color resource id, resolved against the stored context; setBackgroundColor and
     * setTextColor work the same way.
     */
    public SnackbarHelper setActionTextColor(int colorResId) {
        snackbar.setActionTextColor(ContextCompat.getColor(context, colorResId));
        return this;
    }

    public SnackbarHelper setBackgroundColor(int colorResId) {
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, colorResId));
        return this;
    }

    /**
     * Accepts the Snackbar LENGTH constants or a duration in milliseconds.
     */
    public SnackbarHelper setDuration(int duration) {
        snackbar.setDuration(duration);
        return this;
    }

    /**
     * Uses the passed context, not the stored one, for the typeface and padding. The icon is drawn
     * to the left of the text, separated by the activity_horizontal_margin dimension and
     * vertically centered.
     */
    public SnackbarHelper setIcon(Context context, int iconResId) {
        TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        applyTypeface(context, snackTextView);
        snackTextView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        snackTextView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin));
        snackTextView.setGravity(Gravity.CENTER_VERTICAL);
        return this;
    }

    public SnackbarHelper setText(String text) {
        snackbar.setText(text);
        return this;
    }

    public SnackbarHelper setTextColor(int colorResId) {
        TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Reapplies the app font before coloring the text.
        applyTypeface(context, snackTextView);
        snackTextView.setTextColor(ContextCompat.getColor(context, colorResId));
        return this;
    }

}
