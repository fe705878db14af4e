/*
 * Lists SelectableItem entries in three styles: pinned, selected and unselected. getItemViewType
 * decides the style, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts by the same code; all three holder kinds share the one
 * SelectableItemClickListener. The list can be swapped with setItems, after which the caller has
 * to notify the adapter for the rows to change.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.KeychainViewHolder;
import com.talvivan.inbox.view.SelectedCheckViewHolder;
import com.talvivan.inbox.view.UnselectedViewHolder;

import java.util.List;

public class MixedSelectableAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List<SelectableItem> items;

    private SelectableItemClickListener clickListener;

    public MixedSelectableAdapter(List<SelectableItem> items, SelectableItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks for no view types or bindings and the
        // get calls below are not reached.
        return (items != null ? items.size() : 0);
    }

    /**
     * Replaces the reference only; no notify call is made here.
     */
    public void setItems(List<SelectableItem> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Pinned is tested first, so a pinned item that is also selected still gets type 2 and the
        // keychain layout. Example: pinned and selected gives 2; only selected gives 1; neither
        // gives 0.
        if (items.get(position).isPinned()) {
            return 2;
        }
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

        // The holder's creation type drives the cast, keeping it in step with the class chosen in
        // onCreateViewHolder.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 1:
                SelectedCheckViewHolder selectedHolder = (SelectedCheckViewHolder) holder;
                selectedHolder.bind(items.get(position));
                break;
            case 2:
                KeychainViewHolder keychainViewHolder = (KeychainViewHolder) holder;
                keychainViewHolder.bind(items.get(position));
                break;
            // Type 0 lands here, matching the default branch in onCreateViewHolder that builds an
            // UnselectedViewHolder.
            default:

                UnselectedViewHolder unselectedHolder = (UnselectedViewHolder) holder;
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
                viewHolder = new SelectedCheckViewHolder(view, clickListener);
                break;
            case 2:
                // Pinned
                view = inflater.inflate(R.layout.selectable_item_keychain, parent, false);
                viewHolder = new KeychainViewHolder(view, clickListener);
                break;
            default:
                //Not selected
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedViewHolder(view, clickListener);
        }
        return viewHolder;
    }

    public interface SelectableItemClickListener {

        public void onItemClicked(SelectableItem item);
    }

}
