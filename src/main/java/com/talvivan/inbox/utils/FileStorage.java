/*
 * Maps the app's private files directory into customization, files and history folders, and reads
 * and writes content there. History is stored as one JSON file per ApplicationInstance, named
 * after its URL hash. saveHistoryItem writes these files with Gson and loadHistory reads them
 * back, newest first. clearFiles removes the files folder, and copyToFile streams any input into a
 * named file. Only loadHistory throws IOException; the write paths log failures instead.
 */
package com.talvivan.inbox.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.talvivan.inbox.model.ApplicationInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileStorage {

    private static FileStorage instance = null;

    /**
     * Lazy singleton. The lock is taken only while no instance exists, and the second null check
     * stops two racing threads from both creating one.
     */
    public static FileStorage getInstance() {
        if (instance == null) {
            synchronized (FileStorage.class) {
                if (instance == null) {
                    instance = new FileStorage();
                }

            }
        }
        return instance;
    }

    public String getFilesDirPath(Context context) {
        return context.getFilesDir().toString();
    }

    public String getLoginLogoPath(Context context) {
        return new File(getCustomizationPath(context) + File.separator + "login_logo").getAbsolutePath();
    }

    /**
     * Paths are built as plain strings: a files directory of /data/x/files gives
     * /data/x/files/customization, and getLoginLogoPath adds /login_logo under that.
     */
    public String getCustomizationPath(Context context) {
        return TextUtils.join("/", new String[]{getFilesDirPath(context), "customization"});
    }

    public String getFilesPath(Context context) {
        return TextUtils.join("/", new String[]{getFilesDirPath(context), "files"});
    }

    public String getHistoryPath(Context context) {
        return TextUtils.join("/", new String[]{getFilesDirPath(context), "history"});
    }

    public List<ApplicationInstance> loadHistory(Context context) throws IOException {
        List<ApplicationInstance> history = new ArrayList<>();

        File historyDir = new File(getHistoryPath(context));

        // A missing history folder yields an empty list rather than an error.
        if (historyDir.exists() && historyDir.isDirectory()) {
            Gson gson = new Gson();

            File[] files = historyDir.listFiles();
            if (files != null) {
                // Sorted by last-modified time, descending, so the most recently saved entry comes
                // first.
                Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);

                for (File file : files) {
                    // A read failure on any one file aborts the whole load with IOException.
                    String data = org.apache.commons.io.FileUtils.readFileToString(file);
                    ApplicationInstance application = gson.fromJson(data, ApplicationInstance.class);
                    history.add(application);
                }
            } else {
                Log.w(FileStorage.class.getCanonicalName(), "History list not initialized.");
            }
        }

        return history;
    }

    public void clearFiles(Context context) {
        String filesPath = getFilesPath(context);
        File filesDir = new File(filesPath);
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(filesDir);
        } catch (IOException e) {
            Log.e(FileStorage.class.getCanonicalName(), e.getLocalizedMessage(), e);
        }
    }

    public void saveHistoryItem(Context context, ApplicationInstance application) {
        File file = new File(getHistoryPath(context));
        if (!file.exists()) {
            file.mkdirs();
        }
        // Also covers a failed mkdirs, in which case nothing is written.
        if (file.isDirectory()) {
            try {
                Gson gson = new Gson();
                String json = gson.toJson(application);
                // Naming by URL hash means that saving the same instance again overwrites its
                // earlier entry instead of adding a second one.
                File historyFile = new File(file, application.getUrlHash() + ".json");
                org.apache.commons.io.FileUtils.writeStringToFile(historyFile, json);
            } catch (IOException e) {
                Log.e(FileStorage.class.getCanonicalName(), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Creates missing parent folders and overwrites any file with the same name. Both streams are
     * closed in every case, including the caller's input stream. An IOException is logged rather
     * than thrown, and the target File is still returned.
     */
    public File copyToFile(InputStream stream, String parentFolderPath, String filename) {
        File file = null;
        FileOutputStream os = null;
        try {
            file = new File(parentFolderPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(parentFolderPath, filename);
            os = new FileOutputStream(file);
            org.apache.commons.io.IOUtils.copy(stream, os);
        } catch (IOException e) {
            Log.e(FileStorage.class.getCanonicalName(), e.getLocalizedMessage(), e);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
            org.apache.commons.io.IOUtils.closeQuietly(os);
        }
        return file;
    }

}
