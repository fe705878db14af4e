/*
 * Shows a list of Attachment rows, each inflated from view_attached_file and filled by
 * AttachedFileViewHolder. The adapter turns the holder's plain click callback into a check
 * callback: every click is forwarded to the AttachedFileCheckListener together with the selectable
 * flag fixed at construction, so the receiver decides what a click means.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.Attachment;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.AttachedFileViewHolder;

import java.util.List;

public class AttachedFileAdapter extends RecyclerView.Adapter<AttachedFileViewHolder> {

    private List<Attachment> items;
    private AttachedFileCheckListener checkListener;

    /**
     * Passed unchanged with every click; the adapter never reads it when choosing layouts or
     * binding rows.
     */
    private boolean selectable;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AttachedFileViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public AttachedFileAdapter(List<Attachment> items, boolean selectable, AttachedFileCheckListener checkListener) {
        this.items = items;
        this.checkListener = checkListener;
        this.selectable = selectable;
    }

    @Override
    public AttachedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_attached_file, parent, false);
        // One anonymous listener is made per created holder, and it reads checkListener and
        // selectable when the click happens, not when the holder is built.
        return new AttachedFileViewHolder(rowView, new AttachedFileClickListener() {
            @Override
            public void onAttachedFileClicked(Attachment item) {
                checkListener.onAttachedFileChecked(item, selectable);
            }
        });
    }

    public interface AttachedFileClickListener {
        public void onAttachedFileClicked(Attachment item);
    }

    public interface AttachedFileCheckListener {
        public void onAttachedFileChecked(Attachment item, boolean selectable);
    }

}
