package com.talvivan.inbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import app.smartcard.CardManager;

import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.standin.StandInServer;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashSet;

import reader.bluetooth.BluetoothCardReader;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server and app state
 * per test, background work run in place, the public-IP lookup pointed at the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.withDefaultSeed();
        server.start(0);
        System.setProperty("inbox.publicIpUrl", server.getBaseUrl() + "/ip");
        BackgroundExecutor.setExecutor(Runnable::run);
        // A background task that throws would end the app on a device: here it fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            throw new AssertionError("Background task failed", error);
        });
        app = RuntimeEnvironment.getApplication();
        InboxApiClient.getInstance().clearSession(app);
        // The card that CardManager keeps for the app's process: none yet.
        for (String field : new String[]{"card", "tag", "can", "channel"}) {
            ReflectionHelpers.setStaticField(CardManager.class, field, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Picks the stand-in's instance the way the settings dialog does. */
    protected ApplicationInstance configure() throws Exception {
        ApplicationInstance instance = InboxHelper.getInstance().findInstance(app, server.getBaseUrl(), "default");
        AppPreferences.getInstance().saveInstance(app, instance);
        AppPreferences.getInstance().saveSettings(app, InboxApiClient.getInstance().getConfig(app));
        return instance;
    }

    /** Logs in through the API as the user/password screen does, and stores the user. */
    protected UserInfo login(String user, String password) throws Exception {
        configure();
        UserInfo info = InboxApiClient.getInstance().loginFortress(app, user.toUpperCase().trim(), password);
        AppPreferences.getInstance().saveUser(app, new com.talvivan.inbox.model.User(info));
        return info;
    }

    /** Pairs a card reader with this card in it, and gives an NFC tag that is not a DNIe, so the app asks the reader. */
    protected static Tag insertInPairedReader(BluetoothCardReader.Card card) {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("FT__reader");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(reader)));
        BluetoothCardReader.insert(reader.getAddress(), card);
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
