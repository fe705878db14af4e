package com.talvivan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvivan.inbox.activity.LoginActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the stand-in server, then the app's launcher activity under Robolectric (its
 * host), configured for the server through the app's own deep link, and prints what the first
 * screen shows. Run it with {@code mvn -B -q test -Dtest=Start -Dport=8080}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.withDefaultSeed();
        server.start(Integer.getInteger("port", 8080));
        System.setProperty("inbox.publicIpUrl", server.getBaseUrl() + "/ip");
        // Background tasks then run inline on the calling thread, not on the library's thread
        // pool.
        BackgroundExecutor.setExecutor(Runnable::run);
        try {
            String inboxUrl = Base64.encodeToString((server.getBaseUrl() + "/app/default").getBytes(), Base64.NO_WRAP);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/?inbox_url=" + inboxUrl));
            ActivityController<LoginActivity_> controller = Robolectric.buildActivity(LoginActivity_.class, link).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Stand-in server: " + server.getBaseUrl());
            System.out.println("First screen (" + controller.get().getClass().getSimpleName() + "):");
            print(controller.get().getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
