/*
 * Stores the session and settings in one private SharedPreferences file, opened anew from the
 * Context on each call. Plain values go in as strings, ints or booleans, and objects go through
 * putObject and getObject as Gson JSON. The smart-card certificate cache lives in a second file
 * that only clearCertificateInfo touches. The single shared instance keeps no state but its Gson,
 * so callers always pass a Context.
 */
package com.talvivan.inbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.signe.R;

/**
 * The app's settings and session store, on SharedPreferences. Objects are kept as Gson JSON.
 */
public class AppPreferences {

    private static final String PREFERENCES = "inbox_preferences";
    /**
     * A separate preferences file name, not a key in PREFERENCES, so clearCertificateInfo can
     * empty it whole without touching the session.
     */
    private static final String CERTIFICATE_CACHE = "persistence";
    private static final String USER = "user";
    private static final String SETTINGS = "settings";
    private static final String SERVER_URL = "server_url";
    private static final String INSTANCE = "instance";
    private static final String DEFAULT_INSTANCE = "default_instance";
    private static final String TOKEN = "token";
    private static final String LOGIN_TAB = "login_tab";
    private static final String REMEMBER_CREDENTIALS = "remember_credentials";
    private static final String SAVED_USERNAME = "saved_username";
    private static final String SAVED_PASSWORD = "saved_password";
    private static final String REMEMBER_FORTRESS_USERNAME = "remember_fortress_username";
    private static final String FORTRESS_USERNAME = "fortress_username";
    private static final String LAST_CAN = "last_can";
    private static final String PUSH_TOKEN = "push_token";

    private static final AppPreferences INSTANCE_HOLDER = new AppPreferences();
    private final Gson gson = new Gson();

    public static AppPreferences getInstance() {
        return INSTANCE_HOLDER;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but later reads in the same process already see
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private void putObject(Context context, String key, Object value) {
        // A null object writes a null string, which SharedPreferences treats as removing the key,
        // so the matching getter returns null again.
        putString(context, key, value == null ? null : gson.toJson(value));
    }

    private <T> T getObject(Context context, String key, Class<T> type) {
        String json = getString(context, key);
        // A missing key returns null without calling Gson. A stored value is parsed into a new
        // object on every call.
        return json == null ? null : gson.fromJson(json, type);
    }

    public User getUser(Context context) {
        return getObject(context, USER, User.class);
    }

    public void saveUser(Context context, User user) {
        putObject(context, USER, user);
    }

    /** The id of the stored user, or null when nobody is logged in. */
    public Long getUserId(Context context) {
        User user = getUser(context);
        return user == null ? null : user.getUserId();
    }

    /** The stored user's full name, or null when nobody is logged in. */
    public String getUserName(Context context) {
        User user = getUser(context);
        if (user == null) {
            return null;
        }
        // A null first name starts from an empty string, and each surname is added only when
        // non-empty. Name "Ana", surnames "Ruiz" and null gives "Ana Ruiz". Name null with surname
        // "Ruiz" gives " Ruiz", which trim turns into "Ruiz".
        StringBuilder name = new StringBuilder(user.getName() == null ? "" : user.getName());
        for (String surname : new String[]{user.getFirstSurname(), user.getSecondSurname()}) {
            if (surname != null && !surname.isEmpty()) {
                name.append(' ').append(surname);
            }
        }
        return name.toString().trim();
    }

    /** The server's settings, or empty settings before the first configuration. */
    public Settings getSettings(Context context) {
        Settings settings = getObject(context, SETTINGS, Settings.class);
        // Parsing "{}" yields a Settings with Gson's field defaults. It is built fresh on each
        // call and never saved, so changes to it are lost unless passed to saveSettings.
        return settings == null ? gson.fromJson("{}", Settings.class) : settings;
    }

    public void saveSettings(Context context, Settings settings) {
        putObject(context, SETTINGS, settings);
    }

    /** The server in use, or the build's default server before one is chosen. */
    public String getServerUrl(Context context) {
        String url = getString(context, SERVER_URL);
        // The default is read from resources on each call and is not written back, so getString
        // still returns null for SERVER_URL until setServerUrl runs.
        return url != null ? url : context.getString(R.string.DEFAULT_INBOX_URL);
    }

    public void setServerUrl(Context context, String serverUrl) {
        putString(context, SERVER_URL, serverUrl);
    }

    /** The instance in use, or null while none is configured (the setup wizard then opens). */
    public ApplicationInstance getSavedInstance(Context context) {
        return getObject(context, INSTANCE, ApplicationInstance.class);
    }

    public void saveInstance(Context context, ApplicationInstance instance) {
        putObject(context, INSTANCE, instance);
    }

    public void saveDefaultInstance(Context context, ApplicationInstance instance) {
        // Kept under its own key, which neither clear nor clearPreferences removes.
        putObject(context, DEFAULT_INSTANCE, instance);
    }

    public String getToken(Context context) {
        return getString(context, TOKEN);
    }

    public void setToken(Context context, String token) {
        putString(context, TOKEN, token);
    }

    /** Ends the server session; the instance, its settings and the login choices stay. */
    public void clear(Context context) {
        // Only TOKEN goes, so getToken returns null and every other key keeps its value.
        prefs(context).edit().remove(TOKEN).apply();
    }

    /**
     * Logout: everything of this user goes, the configured server stays. The push token is the
     * device's: it stays so that the login screen can unregister it.
     */
    public void clearPreferences(Context context) {
        // Only USER, TOKEN and SAVED_PASSWORD are removed. SAVED_USERNAME, the remember flags,
        // LAST_CAN, SERVER_URL, INSTANCE and PUSH_TOKEN keep their values.
        prefs(context).edit().remove(USER).remove(TOKEN).remove(SAVED_PASSWORD).apply();
        clearCertificateInfo(context);
    }

    /** Drops the certificates read from smart cards. */
    public void clearCertificateInfo(Context context) {
        // clear() empties every key of the cache file, not just the certificate entries.
        context.getSharedPreferences(CERTIFICATE_CACHE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public int getSavedTab(Context context) {
        // Returns 0, the first tab, until a tab has been saved.
        return prefs(context).getInt(LOGIN_TAB, 0);
    }

    public void saveLoginTab(Context context, int tab) {
        prefs(context).edit().putInt(LOGIN_TAB, tab).apply();
    }

    public boolean isRememberCredentials(Context context) {
        // Both remember flags read false until they are set.
        return prefs(context).getBoolean(REMEMBER_CREDENTIALS, false);
    }

    public void setRememberCredentials(Context context, boolean remember) {
        prefs(context).edit().putBoolean(REMEMBER_CREDENTIALS, remember).apply();
    }

    public String getSavedUsername(Context context) {
        return getString(context, SAVED_USERNAME);
    }

    public void setSavedUsername(Context context, String username) {
        putString(context, SAVED_USERNAME, username);
    }

    public String getSavedPassword(Context context) {
        return getString(context, SAVED_PASSWORD);
    }

    public void setSavedPassword(Context context, String password) {
        putString(context, SAVED_PASSWORD, password);
    }

    public boolean isRememberFortressUsername(Context context) {
        return prefs(context).getBoolean(REMEMBER_FORTRESS_USERNAME, false);
    }

    public void setRememberFortressUsername(Context context, boolean remember) {
        prefs(context).edit().putBoolean(REMEMBER_FORTRESS_USERNAME, remember).apply();
    }

    public String getFortressUsername(Context context) {
        return getString(context, FORTRESS_USERNAME);
    }

    public void setFortressUsername(Context context, String username) {
        putString(context, FORTRESS_USERNAME, username);
    }

    public String getLastCan(Context context) {
        return getString(context, LAST_CAN);
    }

    public void saveLastCan(Context context, String can) {
        putString(context, LAST_CAN, can);
    }

    public String getPushToken(Context context) {
        return getString(context, PUSH_TOKEN);
    }

    public void savePushToken(Context context, String token) {
        putString(context, PUSH_TOKEN, token);
    }

    public String getAppName(Context context) {
        // Reads the application label through the PackageManager, so it follows the installed
        // app's resources.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getVersionName(Context context) {
        try {
            // Flags 0 asks only for basic package info. The lookup is of the app's own package,
            // and a NameNotFoundException yields null rather than propagating.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
