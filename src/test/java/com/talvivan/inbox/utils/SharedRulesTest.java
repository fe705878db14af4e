/*
 * Checks rules of shared helpers directly under Robolectric, with no server. It covers what each
 * AppPreferences clearing call keeps, theme colours taken from settings, how a push message picks
 * its drawer row, the text and hex helpers and an AES round trip.
 */
package com.talvivan.inbox.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;

import app.store.AesCipher;
import app.store.HexBinaryUtils;
import app.store.StringUtils;

import com.google.gson.Gson;
import com.talvivan.inbox.adapter.ListItem;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.signe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules the screens rest on in the shared classes. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    /**
     * Robolectric gives each test a fresh application, so stored preferences start empty for the
     * shared AppPreferences singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Test
    public void sessionEndsButServerAndInstanceStay() {
        prefs.setServerUrl(app, "http://127.0.0.1:9000");
        prefs.saveInstance(app, new Gson().fromJson("{\"filterUrl\":\"default\"}", ApplicationInstance.class));
        prefs.setToken(app, "t");
        // clear() removes the session token but keeps the server URL; clearPreferences() keeps the
        // saved instance but leaves no user.
        prefs.clear(app);
        assertNull(prefs.getToken(app));
        assertEquals("http://127.0.0.1:9000", prefs.getServerUrl(app));
        prefs.clearPreferences(app);
        assertEquals("default", prefs.getSavedInstance(app).getFilterUrl());
        assertNull(prefs.getUser(app));
    }

    @Test
    public void serverUrlFallsBackToTheBuildDefault() {
        // With no URL stored, the build's default string resource is returned.
        assertEquals(app.getString(R.string.DEFAULT_INBOX_URL), prefs.getServerUrl(app));
    }

    @Test
    public void brandingColoursWithDefaultsAndNoneWithoutContext() {
        // customJson is itself a JSON string inside the settings JSON, hence the doubled escaping.
        ThemeHelper.getInstance(app).applySettings(new Gson().fromJson(
                "{\"customJson\":\"{\\\"primaryColor\\\":\\\"#112233\\\"}\"}", Settings.class));
        assertEquals(Color.parseColor("#112233"), ThemeHelper.getInstance(app).getPrimaryColor());
        // A colour the custom JSON leaves out defaults to white, while the getInstance() overload
        // without a context gives 0.
        assertEquals(app.getColor(R.color.white), ThemeHelper.getInstance(app).getTextColor());
        assertEquals(0, ThemeHelper.getInstance().getTextColor());
        // The expected colour matches halving each channel and rounding half up: 0x11 = 17 gives
        // 8.5, rounded to 9; 0x22 = 34 gives 17 (0x11); 0x33 = 51 gives 25.5, rounded to 26
        // (0x1A).
        assertEquals(Color.rgb(0x09, 0x11, 0x1A), ThemeHelper.getInstance(app).getTintedColor(Color.parseColor("#112233"), 0.5f));
    }

    @Test
    public void pushOpensTheDrawerRowOfItsFolder() {
        Bundle extras = new Bundle();
        extras.putString("folder", "WAITING");
        extras.putString("messageId", "12");
        PushMessage push = new PushMessage(extras);
        ListItem inbox = new ListItem();
        inbox.setSubtitle("INBOX");
        ListItem waiting = new ListItem();
        waiting.setSubtitle("WAITING");
        // The folder WAITING matches the second row's subtitle, giving position 1; the messageId
        // text 12 becomes a Long, and the missing entityId stays null.
        assertEquals(1, push.getSelectedPosition(app, Arrays.asList(inbox, waiting), false));
        assertEquals(Long.valueOf(12), push.getMessageId());
        assertNull(push.getEntityId());
    }

    @Test
    public void textHelpersAreNullSafe() {
        assertTrue(StringUtils.containsIgnoreCase("Contract Renewal", "RENEW"));
        assertFalse(StringUtils.containsIgnoreCase(null, "x"));
        assertFalse(StringUtils.isNotBlank("  "));
        assertEquals("a.b", StringUtils.substringBeforeLast("a.b.c", "."));
        assertNull(StringUtils.trimToNullable("   "));
        // Hex output is upper case, and the parser accepts lower case with a space between bytes.
        assertEquals("0AFF", HexBinaryUtils.toHex(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexBinaryUtils.fromHex("0a ff"));
    }

    @Test
    public void aesRoundTripWithASixteenByteKey() throws Exception {
        // The key is sixteen characters, the length of an AES-128 key in bytes; decrypting with
        // the same key and second argument gives back the original data.
        byte[] sealed = AesCipher.encrypt("PLACEHOLDER_KEY_", "0101010101010101", "data".getBytes());
        assertEquals("data", new String(AesCipher.decrypt("PLACEHOLDER_KEY_", "0101010101010101", sealed)));
    }
}
