/*
 * Shows a list of arbitrary objects and tracks one chosen row by position, marking it with a
 * visible check icon. Each holder remembers the position it was last bound to; a click stores that
 * as selectedPosition and rebinds every row so the icon moves. getSelectedItem reads the current
 * choice back, returning null when no valid row is chosen.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.ThemeHelper;

import java.util.List;

public class SingleSelectionAdapter extends RecyclerView.Adapter<SingleSelectionAdapter.SingleSelectionHolder> {

    private List<? extends Object> items;

    /**
     * -1 means no row is chosen; the constructor replaces it with the caller's value, which may
     * also be -1 or out of range.
     */
    private int selectedPosition = -1;

    public SingleSelectionAdapter(List<? extends Object> items, int selected) {
        this.items = items;
        this.selectedPosition = selected;
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == selectedPosition) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(SingleSelectionAdapter.SingleSelectionHolder holder, int position) {
        if (position != selectedPosition) {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
        }
        Object item = items.get(position);
        // ApplicationInstance rows show name and URL; any other object shows String.valueOf as its
        // title, so a null entry reads "null".
        if (item instanceof ApplicationInstance) {
            ApplicationInstance application = (ApplicationInstance) item;
            holder.title.setText(application.getName());
            holder.subtitle.setText(application.getUrl());
        } else {
            holder.title.setText(String.valueOf(item));
        }

        // Saved so the click handler knows which row was tapped.
        holder.position = position;
    }

    @Override
    public SingleSelectionAdapter.SingleSelectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_selection, parent, false);
        return new SingleSelectionHolder(row);
    }

    public Object getSelectedItem() {
        // Example: with three items, selectedPosition 2 returns the third; 3 or -1 return null.
        if (items != null && selectedPosition >= 0 && items.size() > selectedPosition) {
            return items.get(selectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Inner, not static, so it can write the adapter's selectedPosition and call its
     * notifyDataSetChanged.
     */
    public class SingleSelectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View root;
        public TextView title;
        public TextView subtitle;
        public ImageView checkIcon;
        public int position;

        public SingleSelectionHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.single_selection_root);
            title = itemView.findViewById(R.id.single_selection_title);
            subtitle = itemView.findViewById(R.id.single_selection_subtitle);
            checkIcon = itemView.findViewById(R.id.single_selection_check);
            int accentColor = ThemeHelper.getInstance().getAccentColor();
            // An accent of 0 leaves the icon's own tint in place.
            if (accentColor != 0) {
                checkIcon.setColorFilter(accentColor);
            }
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            selectedPosition = position;
            // Rebinds every row, since both the old and the new selected row must change their
            // icon.
            notifyDataSetChanged();
        }
    }
}
