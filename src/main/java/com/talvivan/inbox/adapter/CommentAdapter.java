/*
 * Displays a list of Comment values in rows inflated from view_comment; CommentViewHolder fills
 * each row, and the adapter only maps each position to its list entry.
 */
package com.talvivan.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.Comment;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.CommentViewHolder;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

    private List<Comment> comments;

    public CommentAdapter(List<Comment> comments) {
        // The list is kept by reference, so later changes to it show only after the caller
        // notifies the adapter.
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_comment, parent, false);
        return new CommentViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.bind(comments.get(position));
    }

}
