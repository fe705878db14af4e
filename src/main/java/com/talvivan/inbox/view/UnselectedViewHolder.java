package com.talvivan.inbox.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.MixedSelectableAdapter;
import com.talvivan.inbox.adapter.SelectableItem;
import com.talvivan.inbox.signe.R;

/**
 * A certificate row that is not selected; a tap selects it.
 */
public class UnselectedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MixedSelectableAdapter.SelectableItemClickListener listener;
    private LinearLayout rootView;
    private TextView textView;
    private SelectableItem item;

    public UnselectedViewHolder(View itemView, MixedSelectableAdapter.SelectableItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        rootView = itemView.findViewById(R.id.unselected_item_root_view);
        textView = itemView.findViewById(R.id.unselected_item_text_view);
        rootView.setOnClickListener(this);
    }

    public void bind(SelectableItem item) {
        this.item = item;
        textView.setText(item.getItem().getAlias());
    }

    @Override
    public void onClick(View v) {
        if (v == rootView) {
            listener.onItemClicked(item);
        }
    }
}
