/*
 * Covers the browse-subnet list on the settings screen. Its entries are made on
 * AddRemoveSubnetFragment and stored by Save as one comma-separated string in Configuration. Each
 * test starts on the settings form, and the host's click and type drive it. typeIn writes straight
 * into a LabeledEditText's Editable for the subnet screen's fields, and row reads a list entry as
 * a TextView. Stored values are checked after Save by building a new Configuration over the
 * running NativeService.
 */
package com.zalmetix.school.tutor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.object.Configuration;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.fragment.settings.AddRemoveSubnetFragment;
import com.zalmetix.school.tutor.fragment.settings.ApplicationSettingsFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browse list of the settings screen: entries are added through the subnet screen and removed. */
@RunWith(RobolectricTestRunner.class)
public class SubnetTest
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

    private View view(int id)
    {
        return mHost.top().findViewById(id);
    }

    private Fragment shown()
    {
        return ((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentById(R.id.splashContent);
    }

    private void typeIn(int id, String text)
    {
        // Replacing the whole Editable sends the text through the field's filters and watchers as
        // typing would; pump then delivers the results.
        Editable field = ((LabeledEditText) view(id)).getText();
        field.replace(0, field.length(), text);
        mHost.pump();
    }

    private String field(int id)
    {
        return ((TextInputLayout) view(id)).getEditText().getText().toString();
    }

    private String row(int index)
    {
        // Entries are TextView children of subnetList, in list order.
        return ((TextView) ((ViewGroup) view(R.id.subnetList)).getChildAt(index)).getText().toString();
    }

    /** An address added on the subnet screen is listed in the form and stored by Save. */
    @Test
    public void addedAddressListedAndSaved() throws Exception
    {
        mHost.click(R.id.add);
        assertTrue(shown() instanceof AddRemoveSubnetFragment);
        // The subnet screen opens showing this multicast address.
        assertEquals("225.16.8.68", ((TextView) view(R.id.multicastAddress)).getText().toString());
        typeIn(R.id.simpleIpAddress, "10.0.0.5");
        // Save on the subnet screen returns to settings with the entry added to the form but not
        // yet stored; Save is enabled because the form now differs.
        mHost.click(R.id.save);
        assertTrue(shown() instanceof ApplicationSettingsFragment);
        assertEquals("10.0.0.5", row(0));
        assertEquals(View.GONE, view(R.id.noSubnets).getVisibility());
        assertTrue(view(R.id.save).isEnabled());
        // This second Save, now on settings, writes the list; a single entry is stored with no
        // separator.
        mHost.click(R.id.save);
        assertEquals("10.0.0.5", new Configuration(NativeService.getInstance()).getSubnetsForBrowse());
    }

    /**
     * A typed port and a gateway key outlast a trip to the subnet screen, a port typed next
     * outlasts a trip to the licence screen, and Save stores them with the entry.
     */
    @Test
    public void typedValuesSurviveSubnetAndLicenceScreens() throws Exception
    {
        mHost.type(R.id.defaultPort, "5500");
        mHost.click(R.id.setGatewayKey);
        mHost.type(R.id.input, "gw-42");
        mHost.type(R.id.confirmInput, "gw-42");
        // The key comes back from its dialog before the subnet screen is opened, so both the port
        // and the key must be restored on return.
        mHost.clickForResult(R.id.ok);
        mHost.click(R.id.add);
        typeIn(R.id.simpleIpAddress, "10.0.0.5");
        mHost.click(R.id.save);
        assertEquals("5500", field(R.id.defaultPort));
        assertEquals("gw-42", field(R.id.gatewayKey));
        mHost.type(R.id.defaultPort, "5600");
        mHost.click(R.id.registerFullLicence);
        // The licence screen is left by cancel, and the port typed just before it must still be in
        // the form.
        mHost.click(R.id.cancel);
        assertEquals("5600", field(R.id.defaultPort));
        mHost.click(R.id.save);
        Configuration stored = new Configuration(NativeService.getInstance());
        assertEquals(5600, stored.getDefaultPort());
        assertEquals("gw-42", stored.getGatewayKey());
        assertEquals("10.0.0.5", stored.getSubnetsForBrowse());
    }

    /** Incomplete addresses and ports out of range are flagged and nothing is added; typing keeps to IP characters. */
    @Test
    public void invalidEntriesRefused()
    {
        mHost.click(R.id.add);
        // With only three parts the address is flagged on Save and the screen stays open.
        typeIn(R.id.simpleIpAddress, "10.0.0");
        mHost.click(R.id.save);
        assertEquals(View.VISIBLE, view(R.id.simpleIpAddressValidation).getVisibility());
        // Switches to the subnet-with-port-range entry, whose subnet, port and mask fields are
        // checked separately.
        mHost.click(R.id.terminalServices);
        typeIn(R.id.terminalSubnet, "10.2.0.0");
        typeIn(R.id.portFrom, "5");
        // 70000 is above the largest port, 65535, so the port range is flagged while the subnet
        // itself passes.
        typeIn(R.id.portTo, "70000");
        mHost.click(R.id.save);
        assertEquals(View.VISIBLE, view(R.id.portValidation).getVisibility());
        assertEquals(View.GONE, view(R.id.terminalSubnetValidation).getVisibility());
        typeIn(R.id.terminalSubnet, "10.2.");
        // The change to "10.2.300" is refused as a whole, leaving "10.2." rather than a trimmed
        // value.
        typeIn(R.id.terminalSubnet, "10.2.300");
        assertEquals("10.2.", ((LabeledEditText) view(R.id.terminalSubnet)).getText().toString());
        assertTrue(shown() instanceof AddRemoveSubnetFragment);
        // Cancel discards everything typed here, so the list stays empty and says so.
        mHost.click(R.id.cancel);
        assertEquals(0, ((ViewGroup) view(R.id.subnetList)).getChildCount());
        assertEquals(View.VISIBLE, view(R.id.noSubnets).getVisibility());
    }

    /** Selected entries are removed; once the list is empty it says so. */
    @Test
    public void removeSelectedEntries() throws Exception
    {
        // Seeds the stored list with two entries, the second a subnet with its mask in
        // parentheses; settings is reopened so the form reads the new value.
        NativeService.getInstance().getCoreMod().setConfigString("General", "BrowseSubnets", "10.0.0.5,10.1.0.0(255.255.0.0)");
        mHost.click(R.id.cancel);
        mHost.click(R.id.settings);
        ((ViewGroup) view(R.id.subnetList)).getChildAt(0).performClick();
        // Tapping an entry selects it and Remove takes it out of the form only; Save comes on
        // because the form now differs.
        mHost.click(R.id.remove);
        assertEquals(1, ((ViewGroup) view(R.id.subnetList)).getChildCount());
        assertEquals("10.1.0.0(255.255.0.0)", row(0));
        assertTrue(view(R.id.save).isEnabled());
        ((ViewGroup) view(R.id.subnetList)).getChildAt(0).performClick();
        mHost.click(R.id.remove);
        assertEquals(View.VISIBLE, view(R.id.noSubnets).getVisibility());
        mHost.click(R.id.save);
        // An empty list is stored as an empty string.
        assertEquals("", new Configuration(NativeService.getInstance()).getSubnetsForBrowse());
    }
}
