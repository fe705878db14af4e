package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginScreenTest extends StandInTest {

    private LoginActivity_ launchWithDeepLink() {
        String url = Base64.encodeToString((server.getBaseUrl() + "/app/default").getBytes(), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/?inbox_url=" + url));
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class, link).setup().get();
        idle();
        return activity;
    }

    @Test
    public void userAndPasswordLoginOpensTheInbox() {
        LoginActivity_ activity = launchWithDeepLink();
        assertNotNull(AppPreferences.getInstance().getSavedInstance(app));
        activity.loginTab();
        idle();
        ((EditText) activity.findViewById(R.id.login_user_edit_text)).setText("ana");
        ((EditText) activity.findViewById(R.id.login_password_edit_text)).setText("ana-secret");
        activity.findViewById(R.id.login_login_button).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.valueOf(1), AppPreferences.getInstance().getUserId(app));
    }
}
