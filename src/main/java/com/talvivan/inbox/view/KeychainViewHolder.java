package com.talvivan.inbox.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.MixedSelectableAdapter;
import com.talvivan.inbox.adapter.SelectableItem;

/**
 * The pinned KeyChain row of the certificate list; a tap chooses it.
 */
public class KeychainViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private MixedSelectableAdapter.SelectableItemClickListener listener;
    private SelectableItem item;

    public KeychainViewHolder(View itemView, MixedSelectableAdapter.SelectableItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    public void bind(SelectableItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        listener.onItemClicked(item);
    }
}
