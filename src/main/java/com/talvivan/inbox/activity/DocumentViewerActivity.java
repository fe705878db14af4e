/*
 * Shows one document in a MuPDF fragment and offers a toolbar action that hands the same file to
 * another app. The fields documentPath, mimeType and title must be set before setupViewer runs,
 * because it builds the fragment from documentPath, and the share action reuses documentPath with
 * mimeType.
 */
package com.talvivan.inbox.activity;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.artifex.mupdfdemo.MuPDFFragment;
import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.InboxHelper;

import java.io.File;
import java.io.IOException;

public class DocumentViewerActivity extends TalviVanActivity {

    protected String documentPath;

    Toolbar toolbar;

    protected String mimeType;

    protected String title;

    private MuPDFFragment viewerFragment;

    /**
     * Falls back to a fixed detail title when title is null. The fragment replaces whatever is in
     * the doc_viewer container, so a second call swaps in a new viewer rather than stacking one.
     */
    public void setupViewer() {
        styleToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (title != null) getSupportActionBar().setTitle(title);
        else getSupportActionBar().setTitle(R.string.inbox_menu_detail_title);
        tintNavigationIcon(toolbar);
        viewerFragment = MuPDFFragment.newInstance(documentPath, false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.doc_viewer, viewerFragment);
        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        tintMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                try {
                    // A failure to open is only reported as a snackbar and the activity stays
                    // open. After the switch, the item still goes on to the superclass.
                    InboxHelper.getInstance().openFile(this, new File(documentPath), mimeType);
                } catch (IOException e) {
                    showErrorSnackbar(getString(R.string.cannot_open_document));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
