package io.nlopez.smartadapters.adapters;

import android.view.View;
import android.view.ViewGroup;

import io.nlopez.smartadapters.views.BindableLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bindable-view list adapter library: a ListView adapter that makes one row view
 * of the given class (through its Context constructor) per item and binds the item to it.
 */
public class BaseAdapter<T, V extends BindableLayout<T>> extends android.widget.BaseAdapter {

    private final Class<V> viewClass;
    private List<T> items;
    private ViewEventListener<T> viewEventListener;

    /**
     * itemClass is ignored in this stub; rows are built from viewClass alone.
     */
    public BaseAdapter(Class<T> itemClass, Class<V> viewClass, List<T> items) {
        this.viewClass = viewClass;
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void setViewEventListener(ViewEventListener<T> listener) {
        this.viewEventListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        V view = viewClass.isInstance(convertView) ? (V) convertView : create(parent);
        view.setViewEventListener(viewEventListener);
        view.setItem(items.get(position));
        return view;
    }

    private V create(ViewGroup parent) {
        try {
            Constructor<V> constructor = viewClass.getConstructor(android.content.Context.class);
            return constructor.newInstance(parent.getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Row view " + viewClass.getName() + " needs a public Context constructor", e);
        }
    }
}
