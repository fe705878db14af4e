package com.talvivan.inbox.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.model.Comment;
import com.talvivan.inbox.signe.R;

/**
 * A comment row: author, date and text.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {

    private final TextView authorView;
    private final TextView dateView;
    private final TextView contentView;

    public CommentViewHolder(View itemView) {
        super(itemView);
        authorView = itemView.findViewById(R.id.comment_author);
        dateView = itemView.findViewById(R.id.comment_date);
        contentView = itemView.findViewById(R.id.comment_content);
    }

    public void bind(Comment comment) {
        authorView.setText(comment.getAuthor());
        dateView.setText(comment.getCommentDate());
        contentView.setText(comment.getContent());
    }
}
