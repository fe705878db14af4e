/*
 * Shows a bubble popup anchored to a view that lists UserWorkflow entries through a StatusAdapter
 * in one scrolling list. onCreateBubbleView stores the scroll view, the recycler and the list
 * container. setUiBeforShow attaches the adapter, layout manager and divider. onWindowFocusChanged
 * caps the scroll view height when the list is taller than the space above the anchor.
 */
package com.talvivan.inbox.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvivan.inbox.adapter.StatusAdapter;
import com.talvivan.inbox.model.UserWorkflow;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.view.DividerItemDecoration;

import java.util.List;

public class StatusPopup extends com.flyco.dialog.widget.popup.base.BaseBubblePopup<StatusPopup> {

    private List<UserWorkflow> statuses;
    private NestedScrollView scrollView;
    private RecyclerView statusRecycler;
    private LinearLayout listContainer;
	
    public StatusPopup(Context context, View v, List<UserWorkflow> statuses) {
        super(context);
        this.statuses = statuses;
        anchorView(v);
        showAnim(null);
        dismissAnim(null);
        bubbleColor(context.getResources().getColor(R.color.white));
        dimEnabled(true);
    }

    /**
     * Sets the scroll view height to the anchor's top screen position less 100 dp in pixels. At
     * density 1.5 the padding is 150 px, so an anchor top of 600 px yields a height of 450 px.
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

    @Override
    public void setUiBeforShow() {
        super.setUiBeforShow();
        StatusAdapter statusAdapter = new StatusAdapter(mContext, statuses);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        statusRecycler.setLayoutManager(layoutManager);
        statusRecycler.setItemAnimator(new DefaultItemAnimator());
        statusRecycler.setAdapter(statusAdapter);
        statusRecycler.addItemDecoration(new DividerItemDecoration(mContext.getResources().getDrawable(R.drawable.line_divider), false, false, 25));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        int anchorTop = location[1];


        if(listContainer.getMeasuredHeight() > anchorTop){
            adjustHeight(mAnchorView);
        }
    }

    @Override
    public View onCreateBubbleView() {
        // Inflated with a null parent. Later calls rely on these three ids existing in
        // popup_status; a missing one leaves its field null and fails with a NullPointerException
        // on use.
        View v = LayoutInflater.from(mContext).inflate(R.layout.popup_status, null);
        scrollView = v.findViewById(R.id.popup_status_scrollview);
        statusRecycler = v.findViewById(R.id.popup_status_recycler_view);
        listContainer = v.findViewById(R.id.popup_status_list_container);

        return v;
    }
}
