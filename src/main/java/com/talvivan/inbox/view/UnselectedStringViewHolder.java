package com.talvivan.inbox.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.SelectableAdapter;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.signe.R;

/**
 * Row for a certificate that is not selected. It shows the certificate's label and reports taps on
 * the root layout to the listener.
 */
public class UnselectedStringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private SelectableAdapter.SelectableItemClickListener listener;

    // Views
    private LinearLayout rootView;
    private TextView textView;

    // Current item on the view holder
    private CosignCertificate item;

    public UnselectedStringViewHolder(View itemView, SelectableAdapter.SelectableItemClickListener listener) {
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
     * Must run before any click, because onClick passes on the stored item, which is null until
     * then.
     */
    public void bind(CosignCertificate item) {
        // Save a reference to the item
        this.item = item;

        // Set the title
        textView.setText(item.getLabel());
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
