/*
 * Binds a list of CosignCertificate values to RecyclerView rows, mapping isSelected to view type 1
 * and anything else to 0. onCreateViewHolder and onBindViewHolder switch on that same code, so a
 * type 1 row is built and cast as SelectedStringViewHolder and any other as
 * UnselectedStringViewHolder. The shared click listener is handed to each holder when it is
 * created.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.SelectedStringViewHolder;
import com.talvivan.inbox.view.UnselectedStringViewHolder;

import java.util.List;

/**
 * Lists CosignCertificate values, with different layouts for selected and unselected rows. The
 * adapter never changes isSelected itself. A row changes style only when it is rebound after its
 * item changes.
 */
public class SelectableAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List<CosignCertificate> items;

    private SelectableItemClickListener clickListener;

    public SelectableAdapter(List<CosignCertificate> items, SelectableItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // A null list yields a count of 0, so getItemViewType and onBindViewHolder are not called
        // for it.
        return (items != null ? items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a certificate whose isSelected is true gives 1 and the selected layout; false
        // gives 0.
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

        // Reads the type the holder was created with instead of the item's current flag, which
        // keeps the cast consistent with onCreateViewHolder.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 1:
                SelectedStringViewHolder selectedHolder = (SelectedStringViewHolder) holder;
                selectedHolder.bind(items.get(position));
                break;
            default:

                UnselectedStringViewHolder unselectedHolder = (UnselectedStringViewHolder) holder;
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
                viewHolder = new SelectedStringViewHolder(view, clickListener);
                break;
            default:
                //Not selected
                view = inflater.inflate(R.layout.selectable_item_unselected, parent, false);
                viewHolder = new UnselectedStringViewHolder(view, clickListener);
        }
        return viewHolder;
    }

    public interface SelectableItemClickListener {

        public void onItemClicked(CosignCertificate item);
    }

}
