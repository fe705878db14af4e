/*
 * Shows a bubble popup anchored to a view that switches between three layouts: an empty state, the
 * comment list and a new-comment form. onCreateBubbleView stores the views. setUiBeforShow wires
 * the buttons, colors and list adapter, then picks the starting layout. onWindowFocusChanged caps
 * the scroll view height when the content is taller than the room above the anchor. Sending trims
 * the text, hides the keyboard, passes the text to CommentSubmitListener and dismisses the popup.
 * A non-empty initialText opens the popup straight into the form with that text prefilled.
 */
package com.talvivan.inbox.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.CommentAdapter;
import com.talvivan.inbox.model.Comment;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.ThemeHelper;
import com.talvivan.inbox.view.DividerItemDecoration;

import java.util.List;

public class CommentsPopup extends com.flyco.dialog.widget.popup.base.BaseBubblePopup<CommentsPopup> {

    private List<Comment> comments;
    private LinearLayout noCommentsLayout;
    private TextView noCommentsAddButton;
    private LinearLayout commentsListLayout;
    private RecyclerView commentsRecycler;
    private TextView commentsListAddButton;
    private LinearLayout newCommentLayout;
    private TextView newCommentAuthor;
    private EditText newCommentEditText;
    private TextView newCommentCancelButton;
    private TextView newCommentSendButton;
    private LinearLayout expandableRootView;
    private CommentAdapter commentsAdapter;
    private NestedScrollView scrollView;
    /**
     * This text is put into the edit box each time the form opens. If it is non-empty,
     * setUiBeforShow opens the form at once.
     */
    private String initialText;

    private CommentSubmitListener listener;

    public CommentsPopup(Context context, View v, List<Comment> comments, String initialText, CommentSubmitListener listener) {
        super(context);
        this.comments = comments;
        this.listener = listener;
        this.initialText = initialText;
        showAnim(null);
        dismissAnim(null);
        dimEnabled(true);
        anchorView(v);
        bubbleColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Uses the anchor's top screen coordinate minus 100 dp in pixels. At density 3.0 the padding
     * is 300 px, so an anchor top of 1200 px gives a 900 px scroll view.
     */
    private void adjustHeight(View root){
        int[] location = new int[2];
        root.getLocationOnScreen(location);

        float padding = 2 * 50; // dp
        // convert it to px
        float padding_px = getContext().getResources().getDisplayMetrics().density * padding;

        int newHeight = (int)(location[1] - padding_px);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height = newHeight;
        scrollView.setLayoutParams(params);
    }

    /**
     * Hides the form, then shows the empty state or the list according to the adapter's item count
     * at the time of the call. It sets only one of them visible, so it relies on
     * showNewCommentForm having hidden both.
     */
    private void showCommentsView() {
        newCommentLayout.setVisibility(View.GONE);
        if (commentsAdapter.getItemCount() == 0) {
            noCommentsLayout.setVisibility(View.VISIBLE);
        } else {
            commentsListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both list layouts, shows the form, fills the author from the stored user name and
     * resets the edit box to initialText. Reopening the form after cancel therefore shows
     * initialText again, not the cleared box.
     */
    private void showNewCommentForm() {
        noCommentsLayout.setVisibility(View.GONE);
        commentsListLayout.setVisibility(View.GONE);
        newCommentLayout.setVisibility(View.VISIBLE);
        AppPreferences preferences = AppPreferences.getInstance();
        newCommentAuthor.setText(preferences.getUserName(mContext));
        newCommentEditText.setText(initialText);
    }

    /**
     * Returns the edit box text without leading or trailing whitespace. An untouched form gives
     * initialText trimmed.
     */
    public String getNewCommentText() {
        return newCommentEditText.getText().toString().trim();
    }

    @Override
    public void setUiBeforShow() {
        noCommentsAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentsPopup.this.showNewCommentForm();
            }
        });

        commentsListAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentsPopup.this.showNewCommentForm();
            }
        });

        newCommentCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentsPopup.this.newCommentEditText.setText("");
                CommentsPopup.this.showCommentsView();
            }
        });

        // Only non-empty trimmed text is submitted; blank or whitespace-only input does nothing
        // and leaves the popup open. The keyboard is hidden before the listener runs, and the
        // popup is dismissed after the listener returns.
        newCommentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentText = CommentsPopup.this.newCommentEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(commentText)) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newCommentEditText.getWindowToken(), 0);
                    listener.onSubmit(commentText);
                    dismiss();
                }
            }
        });

        // A primary color of 0 is treated as unset, so the buttons keep their layout colors.
        int mainColor = ThemeHelper.getInstance().getPrimaryColor();
        if (mainColor != 0) {
            newCommentSendButton.setTextColor(mainColor);
            noCommentsAddButton.setTextColor(mainColor);
            commentsListAddButton.setTextColor(mainColor);
        }

        // showCommentsView reads this adapter's item count, so it relies on this step having run.
        commentsAdapter = new CommentAdapter(comments);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        commentsRecycler.setLayoutManager(linearLayoutManager);
        commentsRecycler.setItemAnimator(new DefaultItemAnimator());
        commentsRecycler.setAdapter(commentsAdapter);
        commentsRecycler.addItemDecoration(new DividerItemDecoration(mContext.getResources().getDrawable(R.drawable.line_divider), false, false, 25));
        if (commentsAdapter.getItemCount() == 0) {
            noCommentsLayout.setVisibility(View.VISIBLE);
            commentsListLayout.setVisibility(View.GONE);
        } else {
            noCommentsLayout.setVisibility(View.GONE);
            commentsListLayout.setVisibility(View.VISIBLE);
        }

        // This check comes after the list visibility is set, so showNewCommentForm can override it
        // and hide both list layouts.
        if (!TextUtils.isEmpty(initialText))
            showNewCommentForm();

        // Unlike the other two popups, this one runs the base setup last, after every view has
        // been configured.
        super.setUiBeforShow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        int anchorTop = location[1];


        // If the expandable content is taller than the space above mAnchorView's top, the scroll view is
        // shrunk to fit.
        if(expandableRootView.getMeasuredHeight() > anchorTop){
            adjustHeight(mAnchorView);
        }
    }

    @Override
    public View onCreateBubbleView() {
        // Inflated with a null parent. Every view looked up here must exist in popup_comments, or
        // later calls on its field fail with a NullPointerException.
        View v = LayoutInflater.from(mContext).inflate(R.layout.popup_comments, null);
        noCommentsLayout = v.findViewById(R.id.popup_comments_no_comments_layout);
        noCommentsAddButton = v.findViewById(R.id.popup_comments_no_comments_add_comment_button);
        commentsListLayout = v.findViewById(R.id.popup_comments_comments_list_layout);
        commentsRecycler = v.findViewById(R.id.popup_comments_recycler_view);
        commentsListAddButton = v.findViewById(R.id.popup_comments_comments_list_add_comment_button);
        newCommentLayout = v.findViewById(R.id.popup_comments_new_comment_layout);
        newCommentAuthor = v.findViewById(R.id.popup_comments_new_comment_author);
        newCommentEditText = v.findViewById(R.id.popup_comments_new_comment_edit_text);
        newCommentCancelButton = v.findViewById(R.id.popup_comments_new_comment_cancel_button);
        newCommentSendButton = v.findViewById(R.id.popup_comments_new_comment_send_comment_button);
        expandableRootView = v.findViewById(R.id.popup_comments_expandable_root_view);
        scrollView = v.findViewById(R.id.popup_comments_scrollview);
        return v;
    }

    /**
     * Receives the trimmed, non-empty comment text when the user taps send, just before the popup
     * dismisses itself.
     */
    public interface CommentSubmitListener {
        void onSubmit(String commentText);
    }
}
