/*
 * Shows UserWorkflow entries in rows inflated from view_status, each filled by a StatusViewHolder.
 * The Context given at construction is used for inflating instead of the parent's context, and the
 * same Context is passed to every holder.
 */
package com.talvivan.inbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.UserWorkflow;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.StatusViewHolder;

import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<StatusViewHolder> {

    private final Context context;
    private List<UserWorkflow> items;

    @Override
    public int getItemCount() {
        // size() is called directly, so the list given to the constructor must be non-null.
        return items.size();
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public StatusAdapter(Context context, List<UserWorkflow> statuses) {
        this.context = context;
        this.items = statuses;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StatusViewHolder(context, LayoutInflater.from(context).inflate(R.layout.view_status, parent, false));
    }

}
