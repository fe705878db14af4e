/*
 * Exercises the registration activity against the server. The open helper runs configure() and
 * builds the activity, and fill types the same six form fields each time with one fixed user id.
 * Each test then presses register and checks the server's user record under that id, the next
 * activity started, or a dialog. Certificate data passed through the builder intent prefills the
 * id field and locks it.
 */
package com.talvivan.inbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.talvivan.inbox.StandInTest;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.RegisterOptionsBaseDialog;
import com.talvivan.inbox.signe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterScreenTest extends StandInTest {

    /**
     * configure() runs before the activity is built, so the screen starts with the server settings
     * already stored.
     */
    private RegisterActivity_ open(Intent intent) throws Exception {
        configure();
        RegisterActivity_ activity = Robolectric.buildActivity(RegisterActivity_.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void type(RegisterActivity_ activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(RegisterActivity_ activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every call uses the id 22222222J, which is why tests look the result up on the server with
     * that id; a second fill overwrites all six fields typed by the first.
     */
    private void fill(RegisterActivity_ activity, String email, String password, String confirmation) {
        type(activity, R.id.register_name_edit_text, "Eva");
        type(activity, R.id.register_first_surname_edit_text, "Moreno");
        type(activity, R.id.register_email_edit_text, email);
        type(activity, R.id.register_user_id_edit_text, "22222222J");
        type(activity, R.id.register_password_edit_text, password);
        type(activity, R.id.register_confirm_password_edit_text, confirmation);
    }

    @Test
    public void formFromACertificateIsFilledAndLocked() throws Exception {
        // The builder puts the certificate's id, its names and the registration flag into the
        // intent the activity reads.
        Intent intent = RegisterActivity_.builder(app).setCertificateUserId("99999999R").setCertificateUserName("dora")
                .setCertificateUserFirstLastName("Nunez").setCertificateRegistration(true).get();
        RegisterActivity_ activity = open(intent);
        assertEquals("99999999R", text(activity, R.id.register_user_id_edit_text));
        // An id taken from a certificate cannot be edited, and the time zone field starts with a
        // value without the user choosing one.
        assertFalse(activity.findViewById(R.id.register_user_id_edit_text).isEnabled());
        assertEquals("Europe/Madrid", text(activity, R.id.register_timezone_edit_text));
    }

    @Test
    public void timeZonePickerSetsTheField() throws Exception {
        RegisterActivity_ activity = open(new Intent());
        activity.findViewById(R.id.register_timezone_edit_text).performClick();
        idle();
        RegisterOptionsBaseDialog picker = LoginScreenTest.find(activity, RegisterOptionsBaseDialog.class);
        RecyclerView list = picker.getView().findViewById(R.id.register_options_dialog_list);
        // A RecyclerView creates no child rows until it is measured and laid out; the exact 600 by
        // 600 pixel size gives the rows room, so getChildAt(1) below returns the second row rather
        // than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        // Choosing the second row and then the positive button writes Europe/London into the
        // field.
        list.getChildAt(1).performClick();
        picker.getView().findViewById(R.id.register_options_dialog_pos_button).performClick();
        idle();
        assertEquals("Europe/London", text(activity, R.id.register_timezone_edit_text));
    }

    @Test
    public void activeUserIsRegisteredAndEntersTheInbox() throws Exception {
        RegisterActivity_ activity = open(new Intent());
        fill(activity, "eva@example.test", "eva-secret", "eva-secret");
        activity.findViewById(R.id.register_register_button).performClick();
        idle();
        // The stored user shows the request reached the server carrying the typed email.
        JsonObject user = server.findUserByNif("22222222J");
        assertEquals("eva@example.test", user.get("email").getAsString());
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userWaitingForValidationIsSentBackToLogin() throws Exception {
        // From here the server holds new users for administrator validation instead of letting
        // them in.
        server.requireAdminValidation();
        RegisterActivity_ activity = open(new Intent());
        fill(activity, "eva@example.test", "eva-secret", "eva-secret");
        activity.findViewById(R.id.register_register_button).performClick();
        idle();
        CustomDialog notice = LoginScreenTest.find(activity, CustomDialog.class);
        // The notice offers only the positive button, and that button leads back to login.
        assertEquals(android.view.View.GONE, notice.getView().findViewById(R.id.custom_dialog_negative_button).getVisibility());
        notice.getView().findViewById(R.id.custom_dialog_positive_button).performClick();
        idle();
        assertEquals(LoginActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchedPasswordsOrMissingFieldsAreNotSent() throws Exception {
        RegisterActivity_ activity = open(new Intent());
        // The first attempt has mismatched passwords and the second an empty email; one idle()
        // after both clicks runs any pending work, and finding no user under the id shows that
        // neither attempt was sent.
        fill(activity, "eva@example.test", "eva-secret", "other");
        activity.findViewById(R.id.register_register_button).performClick();
        fill(activity, "", "eva-secret", "eva-secret");
        activity.findViewById(R.id.register_register_button).performClick();
        idle();
        assertNull(server.findUserByNif("22222222J"));
    }

    @Test
    public void alreadyRegisteredIdIsRefusedByTheServer() throws Exception {
        RegisterActivity_ activity = open(new Intent());
        fill(activity, "ana@example.test", "x", "x");
        activity.findViewById(R.id.register_register_button).performClick();
        idle();
        // The server refuses this submission: no user is stored under the typed id and no new
        // activity starts.
        assertNull(server.findUserByNif("22222222J"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backReturnsToLogin() throws Exception {
        RegisterActivity_ activity = open(new Intent());
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP tests that bit alone, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
