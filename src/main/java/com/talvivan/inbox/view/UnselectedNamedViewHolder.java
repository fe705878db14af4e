package com.talvivan.inbox.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableListAdapter;
import com.talvivan.inbox.adapter.SelectableStatusItem;
import com.talvivan.inbox.signe.R;

/**
 * Row for an unselected status item. Its label is the nested item's name.
 */
public class UnselectedNamedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SelectableListAdapter.SelectableItemClickListener listener;

    // Views
    private LinearLayout rootView;
    private TextView textView;

    // Current item on the view holder
    private SelectableStatusItem item;

    public UnselectedNamedViewHolder(View itemView, SelectableListAdapter.SelectableItemClickListener listener) {
        // Call the constructor of the base class
        super(itemView);

        // Save the listener
        this.listener = listener;

        // Initialize the views
        rootView = itemView.findViewById(R.id.unselected_item_root_view);
        textView = itemView.findViewById(R.id.unselected_item_text_view);

        // Set the onClick event handler
        rootView.setOnClickListener(this);
    }

    /**
     * Must run before any click, because onClick passes on the stored item.
     */
    public void bind(SelectableStatusItem item) {
        // Save a reference to the item
        this.item = item;

        // Set the title
        if(item.getItem()!= null && item.getItem().getName()!= null) {
            // Reached only when the nested item and its name are both non-null. Otherwise the text
            // view is emptied, so a recycled row drops the previous item's name.
            textView.setText(item.getItem().getName());
        } else {
            textView.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is called without a null check, so it must be non-null.
        if (v == rootView) {
            // Propagate the click with the item
            listener.onItemClicked(item);
        }
    }
}
