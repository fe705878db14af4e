/*
 * Shows a bubble popup anchored to a view that lists attachments in up to three sections: original
 * files, files to sign and attached files. onCreateBubbleView inflates the layout and stores its
 * views in fields. setUiBeforShow then wires the adapters and sets which sections are visible from
 * the show flags. onWindowFocusChanged shrinks the scroll view when the list is taller than the
 * room above the anchor. The show setters must be called before setUiBeforShow runs, because it
 * reads the flags only once.
 */
package com.talvivan.inbox.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.AttachedFileAdapter;
import com.talvivan.inbox.model.Attachment;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.DividerItemDecoration;

import java.util.List;

public class AttachmentsPopup extends com.flyco.dialog.widget.popup.base.BaseBubblePopup<AttachmentsPopup> {

    /**
     * files feeds both the original and files-to-sign sections, while attachedFiles feeds only the
     * attached section.
     */
    private List<Attachment> files;
    private List<Attachment> attachedFiles;
    private NestedScrollView scrollView;
    private RecyclerView originalFilesRecycler;
    private RecyclerView filesToSignRecycler;
    private RecyclerView attachedFilesRecycler;
    private LinearLayout filesToSignLayout;
    private LinearLayout originalFilesLayout;
    private LinearLayout attachedFilesLayout;
    private LinearLayout listContainers;
    private TextView filesToSignLabel;
    AttachedFileAdapter.AttachedFileCheckListener listener;
    /**
     * All three flags default to false, so a popup with no setter calls hides every section.
     */
    private boolean showOriginal = false;
    private boolean showFilesToSign = false;
    private boolean showAttached = false;

    /**
     * Stores the lists and the listener for setUiBeforShow, anchors the bubble to v, passes null
     * to both animation setters and enables dimming behind the bubble.
     */
    public AttachmentsPopup(Context context, View v, List<Attachment> files, List<Attachment> attachedFiles, AttachedFileAdapter.AttachedFileCheckListener listener) {
        super(context);
        this.files = files;
        this.attachedFiles = attachedFiles;
        this.listener = listener;
        anchorView(v);
        showAnim(null);
        dismissAnim(null);
        bubbleColor(context.getResources().getColor(R.color.white));
        dimEnabled(true);
    }

    /**
     * Sets the scroll view height to the anchor's top screen coordinate minus 100 dp converted to
     * pixels. For example, at density 2.0 the padding is 200 px, so an anchor top of 900 px gives
     * a height of 700 px. The int cast drops any fraction.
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

    public void setShowAttached(boolean showAttached) {
        this.showAttached = showAttached;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public void setShowFilesToSign(boolean showFilesToSign) {
        this.showFilesToSign = showFilesToSign;
    }

    @Override
    public void setUiBeforShow() {
        super.setUiBeforShow();
        // The first two adapters share files and differ only in the boolean argument, which is
        // true for the original section. The listener goes to all three adapters, and the adapters
        // are built even for sections that stay hidden.
        AttachedFileAdapter originalAdapter = new AttachedFileAdapter(files, true, listener);
        AttachedFileAdapter fileToSignAdapter = new AttachedFileAdapter(files, false, listener);
        AttachedFileAdapter attachedFilesAdapter = new AttachedFileAdapter(attachedFiles, false, listener);

        if (showFilesToSign) {
            // Each section gets its own LinearLayoutManager because a RecyclerView cannot share
            // its layout manager with another one.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            filesToSignRecycler.setLayoutManager(layoutManager);
            filesToSignRecycler.setItemAnimator(new DefaultItemAnimator());
            filesToSignRecycler.setAdapter(fileToSignAdapter);
            filesToSignRecycler.addItemDecoration(new DividerItemDecoration(mContext.getResources().getDrawable(R.drawable.line_divider), false, false, 100));
            filesToSignLayout.setVisibility(View.VISIBLE);
            // When files-to-sign is the only section requested, its label switches to the
            // signed-files string.
            if (!showOriginal && !showAttached) {
                filesToSignLabel.setText(mContext.getResources().getString(R.string.inbox_sign_signed_files_label));
            }
        } else {
            filesToSignLayout.setVisibility(View.GONE);
        }

        // The attached section needs both the flag and at least one item, so an empty
        // attachedFiles list keeps it hidden even when it is requested.
        if (attachedFilesAdapter.getItemCount() != 0 && showAttached) {
            LinearLayoutManager layoutManager2 = new LinearLayoutManager(mContext);
            attachedFilesRecycler.setLayoutManager(layoutManager2);
            attachedFilesRecycler.setItemAnimator(new DefaultItemAnimator());
            attachedFilesRecycler.setAdapter(attachedFilesAdapter);
            attachedFilesRecycler.addItemDecoration(new DividerItemDecoration(mContext.getResources().getDrawable(R.drawable.line_divider), false, false, 100));
            attachedFilesLayout.setVisibility(View.VISIBLE);
        } else {
            attachedFilesLayout.setVisibility(View.GONE);
        }

        if (showOriginal) {
            LinearLayoutManager layoutManager3 = new LinearLayoutManager(mContext);
            originalFilesRecycler.setLayoutManager(layoutManager3);
            originalFilesRecycler.setItemAnimator(new DefaultItemAnimator());
            originalFilesRecycler.setAdapter(originalAdapter);
            originalFilesRecycler.addItemDecoration(new DividerItemDecoration(mContext.getResources().getDrawable(R.drawable.line_divider), false, false, 100));
            originalFilesLayout.setVisibility(View.VISIBLE);
        } else {
            originalFilesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        int anchorTop = location[1];


        if(listContainers.getMeasuredHeight() > anchorTop){
            adjustHeight(mAnchorView);
        }
    }

    @Override
    public View onCreateBubbleView() {
        // Inflated with a null parent. Every view looked up here must exist in popup_attachments,
        // or later calls on its field fail with a NullPointerException.
        View v = LayoutInflater.from(mContext).inflate(R.layout.popup_attachments, null);
        scrollView = v.findViewById(R.id.popup_attachments_scrollview);
        originalFilesRecycler = v.findViewById(R.id.popup_original_files_recycler_view);
        filesToSignRecycler = v.findViewById(R.id.popup_attachments_files_to_sign_recycler_view);
        attachedFilesRecycler = v.findViewById(R.id.popup_attachments_attached_files_recycler_view);
        attachedFilesLayout = v.findViewById(R.id.popup_attachments_attached_files_layout);
        originalFilesLayout = v.findViewById(R.id.popup_original_files_layout);
        filesToSignLayout = v.findViewById(R.id.popup_attachments_files_to_sign_layout);
        filesToSignLabel = v.findViewById(R.id.popup_attachments_files_to_sign_label);
        listContainers = v.findViewById(R.id.popup_attachments_list_containers);
        return v;
    }
}
