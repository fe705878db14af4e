/*
 * Shows SelectableVersionItem rows, using the selected layout with SelectedDetailViewHolder when
 * an item's flag is set and the unselected layout with UnselectedDetailViewHolder otherwise. The
 * view type carries that choice from getItemViewType to onCreateViewHolder and onBindViewHolder,
 * and each holder gets the same click listener.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.SelectedDetailViewHolder;
import com.talvivan.inbox.view.UnselectedDetailViewHolder;

import java.util.List;

public class SelectableAdapterWithSelection extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List<SelectableVersionItem> items;

    private SelectableItemClickListener clickListener;

    public SelectableAdapterWithSelection(List<SelectableVersionItem> items, SelectableItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since size() is called on it without a check.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only two types exist, 1 for selected and 0 for not, so the default branches below handle
        // exactly type 0.
        if (items.get(position).isSelected()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The holder's own type decides the cast; after an item's flag changes, the row needs a
        // change notification so RecyclerView rebinds it with a holder of the new type.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 1:
                SelectedDetailViewHolder selectedHolder = (SelectedDetailViewHolder) holder;
                selectedHolder.bind(items.get(position));
                break;
            default:

                UnselectedDetailViewHolder unselectedHolder = (UnselectedDetailViewHolder) holder;
                unselectedHolder.bind(items.get(position));
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;

        switch (viewType) {
            case 1:
                //Selected
                view = inflater.inflate(R.layout.selectable_item_selected, parent, false);
                viewHolder = new SelectedDetailViewHolder(view, clickListener);
                break;
            default:
                //Not selected
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedDetailViewHolder(view, clickListener);
        }
        return viewHolder;
    }

    public interface SelectableItemClickListener {
        
        public void onItemClicked(SelectableVersionItem item);
    }

}
