/*
 * Lists SelectableStatusItem entries, giving selected ones type 1 with SelectedNamedViewHolder and
 * the rest type 0 with UnselectedNamedViewHolder. The type codes link getItemViewType,
 * onCreateViewHolder and onBindViewHolder, and one click listener is shared by every holder
 * created.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.SelectedNamedViewHolder;
import com.talvivan.inbox.view.UnselectedNamedViewHolder;

import java.util.List;

public class SelectableListAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List<SelectableStatusItem> items;

    private SelectableItemClickListener clickListener;

    public SelectableListAdapter(List<SelectableStatusItem> items, SelectableItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Calls size() directly, so the list passed in must not be null.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an item whose isSelected is true maps to 1 and the selected layout; false maps
        // to 0.
        if (items.get(position).isSelected()) {
            return 1;
        }
        if (!items.get(position).isSelected()) {
            return 0;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        int viewType = holder.getItemViewType();
        // Only cases 0 and 1 bind; a holder of any other type would be left as created, but
        // getItemViewType yields only these two.
        switch (viewType) {
            case 0:
                UnselectedNamedViewHolder unSelectedHolder = (UnselectedNamedViewHolder) holder;
                unSelectedHolder.bind(items.get(position));
                break;
            case 1:
                SelectedNamedViewHolder selectedHolder = (SelectedNamedViewHolder) holder;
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
            case 0:
                // Not selected
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedNamedViewHolder(view, clickListener);
                break;
            case 1:
                //Selected
                view = inflater.inflate(R.layout.selectable_item_selected, parent, false);
                viewHolder = new SelectedNamedViewHolder(view, clickListener);
                break;
            // Any other code falls back to the unselected row, the same as type 0.
            default:
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedNamedViewHolder(view, clickListener);
        }
        return viewHolder;
    }

    public interface SelectableItemClickListener {

        public void onItemClicked(SelectableStatusItem item);
    }

}
