/*
 * Serves files that sit directly inside FileStorage's files folder, read-only, with the URI's last
 * path segment as the file name. openFile and query resolve that name through fileFor, while
 * getType looks only at the extension in the URI text. Every write operation throws.
 */
package com.talvivan.inbox.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded documents (FileStorage's files folder) read-only to other apps, by file
 * name: content://&lt;package&gt;.files/&lt;name&gt;.
 */
public class FileContentProvider extends ContentProvider {

    public static String getBaseUri(Context context) {
        return "content://" + context.getPackageName() + ".files";
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        File dir = new File(FileStorage.getInstance().getFilesPath(getContext()));
        // A missing last segment becomes an empty name, which resolves to the folder itself and
        // fails the isFile check.
        File file = new File(dir, uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
        // The parent check rejects names that leave the folder. For a segment "../x", the parent
        // is dir/.., which File.equals does not count as dir.
        if (!file.isFile() || !dir.equals(file.getParentFile())) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the descriptor is always read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // For ".../report.pdf" the extension pdf maps to application/pdf. An unknown or missing
        // extension falls back to application/octet-stream. The file is not checked for existence.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            // The projection is ignored, so the cursor always has these two columns and one row. A
            // missing file gives null rather than an exception.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
