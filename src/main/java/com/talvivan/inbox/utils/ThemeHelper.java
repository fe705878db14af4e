package com.talvivan.inbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.Gson;
import com.talvivan.inbox.model.BrandingConfig;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.signe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Colours and logo from the server's branding settings ({@code Settings.customJson}). With a
 * context, a colour that the branding does not set falls back to the app's own; without one
 * ({@link #getInstance()}) it is 0, so callers keep their layout's colour.
 */
public class ThemeHelper {

    private static BrandingConfig branding;
    private static final ThemeHelper NO_DEFAULTS = new ThemeHelper(null);

    private final Context context;

    private ThemeHelper(Context context) {
        this.context = context;
    }

    public static ThemeHelper getInstance(Context context) {
        if (branding == null && context != null) {
            branding = parse(AppPreferences.getInstance().getSettings(context));
        }
        return new ThemeHelper(context);
    }

    public static ThemeHelper getInstance() {
        return NO_DEFAULTS;
    }

    private static BrandingConfig parse(Settings settings) {
        try {
            BrandingConfig config = settings == null || settings.getCustomJson() == null ? null
                    : new Gson().fromJson(settings.getCustomJson(), BrandingConfig.class);
            return config == null ? new BrandingConfig() : config;
        } catch (RuntimeException e) {
            Log.w(ThemeHelper.class.getSimpleName(), "Unreadable branding", e);
            return new BrandingConfig();
        }
    }

    /** Takes the branding of these settings, and stores its login logo (Base64 image data). */
    public void applySettings(Settings settings) {
        branding = parse(settings);
        if (context == null) {
            return;
        }
        File logo = new File(FileStorage.getInstance().getLoginLogoPath(context));
        logo.delete();
        if (branding.getLoginLogo() != null) {
            logo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(logo)) {
                out.write(Base64.decode(branding.getLoginLogo(), Base64.DEFAULT));
            } catch (IOException | IllegalArgumentException e) {
                Log.w(ThemeHelper.class.getSimpleName(), "Login logo not stored", e);
            }
        }
    }

    private int color(String branded, int fallbackRes) {
        if (branding != null && branded != null) {
            try {
                return Color.parseColor(branded);
            } catch (IllegalArgumentException e) {
                Log.w(ThemeHelper.class.getSimpleName(), "Bad colour " + branded);
            }
        }
        return context == null ? 0 : ContextCompat.getColor(context, fallbackRes);
    }

    public int getPrimaryColor() {
        return color(branding == null ? null : branding.getPrimaryColor(), R.color.colorPrimary);
    }

    public int getStatusBarColor() {
        return color(branding == null ? null : branding.getPrimaryColorDark(), R.color.colorPrimaryDark);
    }

    /** The colour drawn on top of the primary colour. */
    public int getTextColor() {
        return color(branding == null ? null : branding.getPrimaryColorNegative(), R.color.white);
    }

    public int getBackgroundColor() {
        return getPrimaryColor();
    }

    public int getAccentColor() {
        return getPrimaryColor();
    }

    public int getButtonTextColor() {
        return getTextColor();
    }

    public int getDrawerBackgroundColor() {
        return getStatusBarColor();
    }

    /** The colour with each channel scaled by the factor (below 1 darkens). */
    public int getTintedColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /** The server's login logo, or the app's own when it sent none. */
    public Drawable getLogoDrawable() {
        File logo = new File(FileStorage.getInstance().getLoginLogoPath(context));
        Bitmap bitmap = logo.exists() ? BitmapFactory.decodeFile(logo.getAbsolutePath()) : null;
        return bitmap == null ? getDefaultLogo() : new BitmapDrawable(context.getResources(), bitmap);
    }

    public Drawable getDefaultLogo() {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
