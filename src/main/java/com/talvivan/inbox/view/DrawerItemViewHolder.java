package com.talvivan.inbox.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.DrawerAdapter;
import com.talvivan.inbox.adapter.ListItem;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

/**
 * View holder for drawer items
 */
public class DrawerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // Listener for item click events
    private DrawerAdapter.DrawerItemClickListener listener;

    // Views
    private RelativeLayout rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView unreadView;

    // Item associated with the current view holder
    private ListItem item;



    /**
     * Constructor
     * @param itemView      Clickable row root view
     * @param listener      Click listener
     */
    public DrawerItemViewHolder(View itemView, DrawerAdapter.DrawerItemClickListener listener) {
        // Initialize super
        super(itemView);

        // Save the listener
        this.listener = listener;

        // Find the views
        rootView = itemView.findViewById(R.id.drawer_list_item_root_view);

        // A zero accent colour keeps the layout's own background. Any other value paints the whole
        // row with the accent colour.
        if (ThemeHelper.getInstance().getAccentColor()!=0) {
            rootView.setBackgroundColor(ThemeHelper.getInstance().getAccentColor());
        }

        rootView.setOnClickListener(this);
        iconView = itemView.findViewById(R.id.drawer_list_item_icon);
        titleView = itemView.findViewById(R.id.drawer_list_item_title);
        unreadView = itemView.findViewById(R.id.drawer_list_item_unread);
    }

    /**
     * The item's type is used directly as a drawable resource id, so it must be a valid one. The
     * stored item is what a click passes on.
     */
    public void bind(ListItem item) {
        // Save a reference to the item
        this.item = item;

        // Set the icon
        iconView.setImageResource(item.getType());

        // Set the title
        titleView.setText(item.getName());

        // Set unread count
        int unread = item.getSize();
        // Hidden only when the count is exactly zero; negative counts are shown as they are.
        if (unread == 0) {
            unreadView.setVisibility(View.GONE); // No unread items, hide the view
        } else {
            // Concatenation turns the count into a string. Passing the int itself would make
            // setText treat it as a string resource id.
            unreadView.setText(unread + "");
            // Set back to visible because a recycled holder may still be hidden from an earlier
            // zero count.
            unreadView.setVisibility(View.VISIBLE); // Ensure it's visible
        }
    }

    @Override
    public void onClick(View view) {
        // With a null listener, clicks do nothing.
        if (listener != null) {
            // We have a listener, fire the callback if it was a click on the root view
            if (view == rootView) {
                listener.onItemClicked(item);
            }
        }
    }
}
