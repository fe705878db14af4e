package com.talvivan.inbox.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.AttachedFileAdapter;
import com.talvivan.inbox.model.Attachment;
import com.talvivan.inbox.signe.R;

/**
 * A file row of the attachments popup; a tap hands the file to the listener.
 */
public class AttachedFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final AttachedFileAdapter.AttachedFileClickListener listener;
    private final TextView nameView;
    private Attachment item;

    public AttachedFileViewHolder(View itemView, AttachedFileAdapter.AttachedFileClickListener listener) {
        super(itemView);
        this.listener = listener;
        nameView = itemView.findViewById(R.id.attached_file_name);
        itemView.setOnClickListener(this);
    }

    public void bind(Attachment item) {
        this.item = item;
        nameView.setText(item.getFileName());
    }

    @Override
    public void onClick(View v) {
        listener.onAttachedFileClicked(item);
    }
}
