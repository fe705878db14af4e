package com.talvivan.inbox.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.MixedSelectableAdapter;
import com.talvivan.inbox.adapter.SelectableItem;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

/**
 * Row for a selected item, drawn with a check mark. It shows the nested item's subtitle rather
 * than its label.
 */
public class SelectedCheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MixedSelectableAdapter.SelectableItemClickListener listener;

    // Views
    private LinearLayout rootView;
    private TextView textView;
    private ImageView checkView;

    // Current item on the view holder
    private SelectableItem item;

    public SelectedCheckViewHolder(View itemView, MixedSelectableAdapter.SelectableItemClickListener listener) {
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
     * item.getItem() must be non-null, because its subtitle is read without a check. The stored
     * item is what a click passes on.
     */
    public void bind(SelectableItem item) {
        // Save a reference to the item
        this.item = item;

        // Set the title
        textView.setText(item.getItem().getAlias());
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
