package com.talvivan.inbox.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableListAdapter;
import com.talvivan.inbox.adapter.SelectableStatusItem;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

/**
 * Row for a selected status item. Its label is the nested item's name, and the text and check are
 * tinted with the accent colour.
 */
public class SelectedNamedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SelectableListAdapter.SelectableItemClickListener listener;

    // Views
    private LinearLayout rootView;
    private TextView textView;
    private ImageView checkView;

    // Current item on the view holder
    private SelectableStatusItem item;

    public SelectedNamedViewHolder(View itemView, SelectableListAdapter.SelectableItemClickListener listener) {
        // Call the constructor of the base class
        super(itemView);

        // Save the listener
        this.listener = listener;

        // Initialize the views
        rootView = itemView.findViewById(R.id.selected_item_root_view);
        textView = itemView.findViewById(R.id.selected_item_text_view);
        checkView = itemView.findViewById(R.id.selected_item_check);

        // Apply accent color, if present
        int accentColor = ThemeHelper.getInstance().getAccentColor();

        // Zero means no accent colour, so the text and the check keep their layout colours. The
        // colour is read only once, when the holder is built.
        if (accentColor != 0) {
            textView.setTextColor(accentColor);
            checkView.setColorFilter(accentColor);
        }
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
        if (item.getItem() != null && item.getItem().getName() != null) {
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
