/*
 * Builds a Toast from the toast_custom layout with a long default duration. Callers restyle its
 * background, title and icon through setters that return the toast for chaining, then call show().
 */
package com.talvivan.inbox.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvivan.inbox.signe.R;

public class CustomToast extends Toast {

    private final Context context;
    private View layoutRoot;
    private TextView titleView;
    private ImageView iconView;

    /**
     * The three child views are looked up once and kept in fields, so every setter relies on the
     * layout defining those ids.
     */
    public CustomToast(Activity activity) {
        super(activity);
        View toastView = activity.getLayoutInflater().inflate(R.layout.toast_custom, null);
        this.layoutRoot = toastView.findViewById(R.id.toast_layout_root);
        this.titleView = toastView.findViewById(R.id.toast_title);
        this.iconView = toastView.findViewById(R.id.toast_icon);
        setDuration(Toast.LENGTH_LONG);
        setView(toastView);
        context = activity;
    }

    public CustomToast setBackgroundRes(int resId) {
        layoutRoot.setBackgroundResource(resId);
        return this;
    }

    public CustomToast setToastDuration(int toastDuration) {
        setDuration(toastDuration);
        return this;
    }

    /**
     * The icon only becomes visible through this call; otherwise it keeps the visibility the
     * layout gives it.
     */
    public CustomToast setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomToast setTitle(String title) {
        this.titleView.setText(title);
        return this;
    }

    /**
     * Takes a color resource id, not a color value; it is resolved against the activity kept at
     * construction.
     */
    public CustomToast setTitleColor(int colorResId) {
        this.titleView.setTextColor(ContextCompat.getColor(context, colorResId));
        return this;
    }
}
