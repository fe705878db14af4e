package com.artifex.mupdfdemo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lib.pdf.viewer.PdfBitmap;
import lib.pdf.viewer.PdfEventCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the MuPDF viewer fragment, a native renderer that is not served here. It shows the
 * document's file name instead of its pages (one page, page 0), reports touches as the viewer
 * would (page coordinates equal view coordinates) and keeps the images placed on the page.
 */
public class MuPDFFragment extends Fragment {

    private static final String PATH = "path";

    private PdfEventCallback callback;
    private final List<PdfBitmap> bitmaps = new ArrayList<>();

    public static MuPDFFragment newInstance(String path, boolean editable) {
        MuPDFFragment fragment = new MuPDFFragment();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    public void setEventCallback(PdfEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        String path = getArguments() == null ? null : getArguments().getString(PATH);
        view.setText(path == null ? "" : new File(path).getName());
        view.setOnTouchListener((v, event) -> onTouch(event));
        return view;
    }

    private boolean onTouch(MotionEvent event) {
        if (callback == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callback.onTouchDown(0, x, y, x, y);
                return true;
            case MotionEvent.ACTION_UP:
                callback.onTouchUp(0, x, y, x, y);
                callback.onSingleTap(0, x, y, x, y);
                return true;
            default:
                return true;
        }
    }

    public void addBitmap(PdfBitmap bitmap) {
        bitmaps.add(bitmap);
    }

    /** Removes the image that covers this point (centred on its position); false when none does. */
    public boolean removeBitmapOnPosition(float x, float y) {
        for (Iterator<PdfBitmap> it = bitmaps.iterator(); it.hasNext(); ) {
            PdfBitmap bitmap = it.next();
            if (Math.abs(x - bitmap.getX()) <= bitmap.getWidth() / 2f && Math.abs(y - bitmap.getY()) <= bitmap.getHeight() / 2f) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public List<PdfBitmap> getBitmapList() {
        return bitmaps;
    }
}
