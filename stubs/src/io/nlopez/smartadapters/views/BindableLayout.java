package io.nlopez.smartadapters.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.nlopez.smartadapters.adapters.ViewEventListener;

/**
 * Stand-in for the bindable-view list adapter library: a list row that shows one item and reports
 * the user's actions on it to the adapter's listener.
 */
public abstract class BindableLayout<T> extends FrameLayout {

    private ViewEventListener<T> viewEventListener;
    private T item;

    public BindableLayout(Context context) {
        super(context);
    }

    public abstract void bind(T item);

    public void setItem(T item) {
        this.item = item;
        bind(item);
    }

    public T getItem() {
        return item;
    }

    public void setViewEventListener(ViewEventListener<T> listener) {
        this.viewEventListener = listener;
    }

    /** Reports an action on this row's item to the listener, if one is set. */
    public void notifyItemAction(int actionId, View view) {
        if (viewEventListener != null) {
            viewEventListener.onViewEvent(actionId, item, view);
        }
    }
}
