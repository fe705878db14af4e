/*
 * Feeds a drawer list of ListItem entries, choosing a normal or a selected row style from each
 * item's selected flag. With showHeader on, position 0 becomes a header that uses the normal
 * layout but is built without the click listener. getItemViewType picks a numeric type,
 * onCreateViewHolder builds the matching holder and onBindViewHolder casts back to it, so the
 * three switches must keep the same codes.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.DrawerItemColorViewHolder;
import com.talvivan.inbox.view.DrawerItemViewHolder;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ListItem> items;
    private DrawerItemClickListener listener;
    /**
     * When true, the header is items.get(0) itself, not an extra row, so the count stays
     * items.size() and positions map straight onto the list.
     */
    private boolean showHeader;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with showHeader on, items [A, B selected, C] give types 4, 1, 0; with it off, A
        // gets 0 or 1 from its own flag.
        if (showHeader) {
            if (position==0) {
                // Header
                return 4;
            }
            else {
                if (items.get(position).isSelected()) { return 1;  }
                else { return 0; }
            }
        }
        else {
            if (items.get(position).isSelected()) { return 1;  }
            else { return 0; }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the type the holder was created with rather than recomputing it from the item, so
        // each cast matches the class built in onCreateViewHolder.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0:
                DrawerItemViewHolder viewHolder = (DrawerItemViewHolder)holder;
                viewHolder.bind(items.get(position));
                break;
            case 1:
                DrawerItemColorViewHolder itemColorViewHolder = (DrawerItemColorViewHolder)holder;
                itemColorViewHolder.bind(items.get(position));
                break;
            case 4:
                // Header holders are the same class as type 0 rows, so the same cast and bind
                // apply to position 0.
                DrawerItemViewHolder headerViewHolder = (DrawerItemViewHolder)holder;
                headerViewHolder.bind(items.get(position));
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than 0, 1 or 4; getItemViewType produces only those three.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;

        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.view_drawer_item_normal, parent, false);
                viewHolder = new DrawerItemViewHolder(view, listener);
                break;
            case 1:
                view = inflater.inflate(R.layout.view_drawer_item_selected, parent, false);
                viewHolder = new DrawerItemColorViewHolder(view, listener);
                break;

            case 4:
                // Header, not clickable
                view = inflater.inflate(R.layout.view_drawer_item_normal, parent, false);
                // Same holder class as type 0; only the listener argument differs, null here
                // instead of the drawer listener.
                viewHolder = new DrawerItemViewHolder(view, null);
                break;
        }

        return viewHolder;
    }

    public DrawerAdapter(List<ListItem> items, boolean showHeader, DrawerItemClickListener listener) {
        this.items = items;
        this.showHeader = showHeader;
        this.listener = listener;
    }

    public interface DrawerItemClickListener {

        public void onItemClicked(ListItem item);
    }

}
