/*
 * Shows SelectableKeyItem entries, inflating the selected layout with SelectedNestedViewHolder for
 * items whose flag is set and the unselected one with UnselectedNestedViewHolder otherwise. The
 * view type carries that choice from getItemViewType through creation to binding, and one click
 * listener is passed to every holder. Flags change only outside the adapter, and a row restyles
 * only once it is rebound.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.SelectedNestedViewHolder;
import com.talvivan.inbox.view.UnselectedNestedViewHolder;

import java.util.List;

public class SelectableSingleAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List<SelectableKeyItem> items;

    private SelectableItemClickListener clickListener;

    public SelectableSingleAdapter(List<SelectableKeyItem> items, SelectableItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since size() is called without a check.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an item built with new SelectableKeyItem(language, true) maps to 1; one built
        // with the single-argument constructor maps to 0.
        if (items.get(position).isSelected()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        int viewType = holder.getItemViewType();
        // Casts follow the holder's creation type, so this switch must stay in step with
        // onCreateViewHolder.
        switch (viewType) {
            case 0:
                UnselectedNestedViewHolder unSelectedHolder = (UnselectedNestedViewHolder) holder;
                unSelectedHolder.bind(items.get(position));
                break;
            case 1:
                SelectedNestedViewHolder selectedHolder = (SelectedNestedViewHolder) holder;
                selectedHolder.bind(items.get(position));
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
                viewHolder = new SelectedNestedViewHolder(view, clickListener);
                break;
            default:
                //Not selected
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedNestedViewHolder(view, clickListener);
        }
        return viewHolder;
    }

    public interface SelectableItemClickListener {

        public void onItemClicked(SelectableKeyItem item);
    }

}
