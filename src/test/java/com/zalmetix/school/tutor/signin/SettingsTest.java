/*
 * Drives the settings screen reached from sign-in. Before every test a TutorHost launches the app
 * and clicks Settings, and after it the host is closed, so each test starts on a fresh form read
 * from the stored configuration. The tests act only through the host's click, type, clickForResult
 * and clickForIntent calls. They then read back either the views of whichever activity is on top,
 * or a Configuration built over the running NativeService, which is where Save writes. The small
 * helpers read a TextInputLayout's edit text, a TextView's text and whether Save is enabled.
 */
package com.zalmetix.school.tutor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.fragment.signIn.SignInFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The settings screen opened from sign-in: edit and save, key dialogs, website and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * One host per test; every lookup goes to its top activity, which changes as dialogs, restarts
     * and other screens come and go.
     */
    private TutorHost mHost;

    @Before
    public void setUp()
    {
        mHost = new TutorHost();
        mHost.launch();
        // Opening settings here means every test begins on the settings form, not on sign-in.
        mHost.click(R.id.settings);
    }

    @After
    public void tearDown()
    {
        mHost.close();
    }

    private String field(int id)
    {
        // Reads the top activity at call time, so after a dialog returns it reads the settings
        // form again; the id must name a TextInputLayout.
        return ((TextInputLayout) mHost.top().findViewById(id)).getEditText().getText().toString();
    }

    private String text(int id)
    {
        return ((TextView) mHost.top().findViewById(id)).getText().toString();
    }

    private boolean saveOn()
    {
        // Whether Save is enabled is how these tests tell that the form differs from what is
        // stored.
        return mHost.top().findViewById(R.id.save).isEnabled();
    }

    /** Save stores the changed settings, restarts the service and the app, which shows them again. */
    @Test
    public void saveRestartsAppWithValuesKept() throws Exception
    {
        // Kept so the test can prove that Save replaced the activity rather than refreshing it in
        // place.
        Activity before = mHost.top();
        // One click leaves this box unchecked, which Save stores as isPlaySound false.
        mHost.click(R.id.playStudent);
        mHost.type(R.id.defaultPort, "5500");
        mHost.click(R.id.save);
        assertNotSame(before, mHost.top());
        assertTrue(mHost.top() instanceof SplashActivity);
        assertTrue(((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentById(R.id.splashContent) instanceof SignInFragment);
        assertTrue(NativeService.isCoreStarted());
        // A new Configuration over the service reads what Save stored, not what the form shows.
        Configuration stored = new Configuration(NativeService.getInstance());
        assertEquals(5500, stored.getDefaultPort());
        assertFalse(stored.isPlaySound());
        // Reopening settings after the restart rebuilds the form from storage; Save being off
        // proves the form now equals the stored values.
        mHost.click(R.id.settings);
        assertEquals("5500", field(R.id.defaultPort));
        assertFalse(((CheckBox) mHost.top().findViewById(R.id.playStudent)).isChecked());
        assertFalse(saveOn());
    }

    /** Save is on only while the form differs from what is stored; a non-number port is undone. */
    @Test
    public void unchangedFormKeepsSaveOff()
    {
        assertFalse(saveOn());
        mHost.click(R.id.playStudent);
        assertTrue(saveOn());
        // The second click restores the stored state and Save goes off again, so changes are
        // judged by comparing values, not by counting edits.
        mHost.click(R.id.playStudent);
        assertFalse(saveOn());
        // The non-number text is not trimmed to "54"; the field reverts to the stored 5400 and the
        // form counts as unchanged.
        mHost.type(R.id.defaultPort, "54x");
        assertEquals("5400", field(R.id.defaultPort));
        assertFalse(saveOn());
    }

    /** Emptied ports count as port 0, and Save stores them so; the broadcast port can be emptied too. */
    @Test
    public void emptiedPortsSaveAsZero() throws Exception
    {
        mHost.click(R.id.enableBroadcast);
        mHost.type(R.id.defaultPort, "");
        // Unlike the non-number port, an empty broadcast port stays empty in the field after
        // broadcast is toggled.
        mHost.type(R.id.port, "");
        assertEquals("", field(R.id.port));
        mHost.click(R.id.save);
        Configuration stored = new Configuration(NativeService.getInstance());
        // Both emptied ports are stored as 0.
        assertEquals(0, stored.getDefaultPort());
        assertEquals(0, stored.getBroadcastPort());
    }

    /** The security key dialog turns the typed password into the engine's key in the form. */
    @Test
    public void securityKeyFromPassword() throws Exception
    {
        // The key button opens a separate TutorDialogActivity, so the typing below goes into that
        // dialog.
        mHost.click(R.id.setSecurityKey);
        assertTrue(mHost.top() instanceof TutorDialogActivity);
        assertEquals("Enter the security key", text(R.id.title));
        mHost.type(R.id.input, "open sesame");
        mHost.type(R.id.confirmInput, "open sesame");
        // OK ends the dialog and its result is delivered back, after which the top activity is
        // settings again.
        mHost.clickForResult(R.id.ok);
        // The expected value comes from the engine's own encryptPassword, so the form holds the
        // derived key, never the typed password.
        assertEquals(NativeService.getInstance().getCoreMod().encryptPassword("open sesame"), field(R.id.securityKey));
        assertTrue(saveOn());
    }

    /** The gateway key dialog puts the key into the form as typed. */
    @Test
    public void gatewayKeyAsTyped()
    {
        mHost.click(R.id.setGatewayKey);
        assertEquals("Enter the gateway key", text(R.id.title));
        // Unlike the security key, this value reaches the form unchanged.
        mHost.type(R.id.input, "gw-42");
        mHost.type(R.id.confirmInput, "gw-42");
        mHost.clickForResult(R.id.ok);
        assertEquals("gw-42", field(R.id.gatewayKey));
        assertTrue(saveOn());
    }

    /** The dialog refuses a blank or unconfirmed key; cancel leaves the form as it was. */
    @Test
    public void keyDialogRefusesBlankOrMismatch()
    {
        mHost.click(R.id.setGatewayKey);
        // OK with both fields empty shows the blank message and the dialog stays open.
        mHost.click(R.id.ok);
        assertEquals("Field cannot be blank", text(R.id.validation));
        mHost.type(R.id.input, "gw-42");
        mHost.type(R.id.confirmInput, "gw-43");
        // A confirmation that differs by one character is refused with its own message.
        mHost.click(R.id.ok);
        assertEquals("The keys do not match", text(R.id.validation));
        assertTrue(mHost.top() instanceof TutorDialogActivity);
        // Cancel returns no key, so the field stays empty and Save stays off.
        mHost.clickForResult(R.id.cancel);
        assertEquals("", field(R.id.gatewayKey));
        assertFalse(saveOn());
    }

    /** The link opens the vendor's website in a browser. */
    @Test
    public void linkOpensVendorWebsite()
    {
        // clickForIntent returns the intent the click sends, so the test can inspect it.
        Intent browser = mHost.clickForIntent(R.id.link);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com"), browser.getData());
    }

    /** Feedback goes to an e-mail app with the message and the log and store attached through the FileProvider. */
    @Test
    public void feedbackMailCarriesLogAndStore()
    {
        mHost.click(R.id.sendFeedback);
        mHost.type(R.id.errorReport, "The grid froze");
        Intent mail = mHost.clickForIntent(R.id.reportError);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("(product name) Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the fixed question, a blank line, then the user's text.
        assertEquals("What feedback would you like to provide?\n\nThe grid froze", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // There are exactly two attachments, in order: the trace log, then the store database,
        // both as content URIs under the app's FileProvider authority.
        assertEquals(2, files.size());
        assertEquals("com.zalmetix.school.tutor.fileprovider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/nsmtrace.log"));
        assertTrue(files.get(1).getPath().endsWith("/store.db"));
        // The report button comes back later rather than at once, so the test waits for it.
        mHost.await(() -> mHost.top().findViewById(R.id.reportError).isEnabled());
        assertTrue(mHost.top().findViewById(R.id.reportError).isEnabled());
    }

    /** With no e-mail app the user is told to install one, and the button comes back. */
    @Test
    public void feedbackWithoutMailAppToasts()
    {
        mHost.click(R.id.sendFeedback);
        // Makes Robolectric resolve intents against the registered activities; none handles the
        // mail intent, so starting it fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Clicked on the view directly; the toast arrives later, hence the wait below.
        mHost.top().findViewById(R.id.reportError).performClick();
        String hint = "Please install an email client in order to send us feedback";
        mHost.await(() -> hint.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertTrue(mHost.top().findViewById(R.id.reportError).isEnabled());
    }
}
