/*
 * Checks the manual licence part of the settings screen, where the licence is typed in and judged
 * by the engine. Setup launches the app and opens settings. Tests then read container visibility
 * on the top activity, the text of TextInputLayout fields and which fragment fills splashContent.
 * fill types the four licence fields, and the stored licence is read back through
 * NativeService.getLicenseManual.
 */
package com.zalmetix.school.tutor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.object.CoreLicenseManual;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.fragment.license.ManualLicenseSettingsFragment;
import com.zalmetix.school.tutor.fragment.settings.ApplicationSettingsFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence part of settings (licence type 2, manual): the licence is entered and checked by the engine. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    private TutorHost mHost;

    @Before
    public void setUp()
    {
        mHost = new TutorHost();
        mHost.launch();
        mHost.click(R.id.settings);
    }

    @After
    public void tearDown()
    {
        mHost.close();
    }

    private int visibility(int id)
    {
        return mHost.top().findViewById(id).getVisibility();
    }

    private String field(int id)
    {
        // Reads the text of the edit field inside the TextInputLayout with this id.
        return ((TextInputLayout) mHost.top().findViewById(id)).getEditText().getText().toString();
    }

    private Fragment shown()
    {
        // The fragment currently placed in splashContent, used to tell the licence form from the
        // settings page.
        return ((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentById(R.id.splashContent);
    }

    private void fill(String serial, String clients, String licensee, String key)
    {
        mHost.type(R.id.serialNumber, serial);
        mHost.type(R.id.maxClients, clients);
        mHost.type(R.id.licensee, licensee);
        mHost.type(R.id.authorisationKey, key);
    }

    /** The manual licence panel shows, and "Upgrade Licence" opens the licence form. */
    @Test
    public void upgradeOpensManualLicenceForm()
    {
        // In manual mode only the manual panel shows; the server and manage-licence panels are
        // hidden.
        assertEquals(View.VISIBLE, visibility(R.id.licenseManualContainer));
        assertEquals(View.GONE, visibility(R.id.licenseServerContainer));
        assertEquals(View.GONE, visibility(R.id.manageLicenceContainer));
        assertEquals("Upgrade Licence", ((TextView) mHost.top().findViewById(R.id.registerFullLicenceText)).getText().toString());
        mHost.click(R.id.registerFullLicence);
        assertTrue(shown() instanceof ManualLicenseSettingsFragment);
        assertEquals(View.VISIBLE, visibility(R.id.licenseFormContainer));
    }

    /** An entered licence goes to the engine, which refuses it: the invalid view shows; settings show the entry. */
    @Test
    public void enteredLicenceCheckedAndRefused() throws Exception
    {
        mHost.click(R.id.registerFullLicence);
        fill("SN-1001", "30", "Hill School", "ABCD-EFGH");
        // Save hands the entry to the engine, which refuses it: the invalid view replaces the
        // form, yet the engine keeps the serial and client count.
        mHost.click(R.id.save);
        assertEquals(View.VISIBLE, visibility(R.id.invalidLicenseContainer));
        assertEquals(View.GONE, visibility(R.id.licenseFormContainer));
        CoreLicenseManual licence = NativeService.getLicenseManual();
        assertEquals("SN-1001", licence.getSerialNumber());
        assertEquals(30, licence.getLicenseCount());
        assertFalse(licence.isLicenceValid());
        // Undo returns to the form with the entry kept; Cancel goes back to settings, which shows
        // the stored serial and licensee.
        mHost.click(R.id.undo);
        assertEquals(View.VISIBLE, visibility(R.id.licenseFormContainer));
        assertEquals("SN-1001", field(R.id.serialNumber));
        mHost.click(R.id.cancel);
        assertTrue(shown() instanceof ApplicationSettingsFragment);
        assertEquals("SN-1001", field(R.id.licenseManualSerialNumber));
        assertEquals("Hill School", field(R.id.licenseManualLicensee));
    }

    /** Empty fields are flagged and nothing is sent; a non-number client count is sent as 0. */
    @Test
    public void emptyFieldsFlaggedAndBadCountZero() throws Exception
    {
        mHost.click(R.id.registerFullLicence);
        // With every field empty, all four validation messages show, the form stays and the
        // engine's licensee is still empty.
        fill("", "", "", "");
        mHost.click(R.id.save);
        assertEquals(View.VISIBLE, visibility(R.id.serialNumberValidation));
        assertEquals(View.VISIBLE, visibility(R.id.maxClientsValidation));
        assertEquals(View.VISIBLE, visibility(R.id.licenseeValidation));
        assertEquals(View.VISIBLE, visibility(R.id.authorisationKeyValidation));
        assertEquals(View.VISIBLE, visibility(R.id.licenseFormContainer));
        assertEquals("", NativeService.getLicenseManual().getLicensee());
        // A client count that is not a number is stored as 0; the validation views hide and the
        // engine still refuses the licence.
        fill("SN-1001", "lots", "Hill School", "ABCD-EFGH");
        mHost.click(R.id.save);
        assertEquals(View.GONE, visibility(R.id.serialNumberValidation));
        assertEquals(0, NativeService.getLicenseManual().getLicenseCount());
        assertEquals(View.VISIBLE, visibility(R.id.invalidLicenseContainer));
    }

    /** The licence-management link opens its web page in a browser. */
    @Test
    public void manageLicenceOpensWebPage()
    {
        // clickForIntent returns the intent the link fires, which must be a view action for the
        // licensing web page.
        Intent browser = mHost.clickForIntent(R.id.manageLicense);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/licensing"), browser.getData());
    }
}
