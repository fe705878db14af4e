package io.nlopez.smartadapters.adapters;

import android.view.View;

/**
 * Stand-in for the bindable-view list adapter library (its served versions have another API): what a
 * row view reports about its item, with an action id the app defines.
 */
public interface ViewEventListener<T> {
    void onViewEvent(int actionId, T item, View view);
}
