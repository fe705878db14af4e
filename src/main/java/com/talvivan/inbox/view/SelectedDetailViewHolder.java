package com.talvivan.inbox.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableAdapterWithSelection;
import com.talvivan.inbox.adapter.SelectableVersionItem;
import com.talvivan.inbox.signe.R;

/**
 * Row for a selected version item. Its label comes from the nested item.
 */
public class SelectedDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SelectableAdapterWithSelection.SelectableItemClickListener listener;

    // Views
    private LinearLayout rootView;
    private TextView textView;

    // Current item on the view holder
    private SelectableVersionItem item;

    public SelectedDetailViewHolder(View itemView, SelectableAdapterWithSelection.SelectableItemClickListener listener) {
        // Call the constructor of the base class
        super(itemView);

        // Save the listener
        this.listener = listener;

        // Initialize the views
        rootView = itemView.findViewById(R.id.selected_item_root_view);
        textView = itemView.findViewById(R.id.selected_item_text_view);

        // Set the onClick event handler
        rootView.setOnClickListener(this);
    }

    /**
     * item.getItem() must be non-null, because its label is read without a check. The stored item
     * is what a click passes on.
     */
    public void bind(SelectableVersionItem item) {
        // Save a reference to the item
        this.item = item;

        // Set the title
        textView.setText(item.getItem().getLabel());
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
