/*
 * Checks that a group with no members gives the action bar nobody to reach. A group with no
 * students is added through the service's core and its tab is chosen. Info, Message, Quick Launch
 * and Rewards are then opened in turn on the same screen. Each one must end with nothing shown,
 * nothing sendable or nothing recorded as sent.
 */
package com.zalmetix.school.tutor.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.Test;

public class EmptyGroupTest extends GridActionTest
{
    /** With an empty group's tab chosen, Info opens nothing, Message and Quick Launch cannot send, and Rewards reach no one. */
    @Test
    public void emptyGroupHasNobodyToReach() throws Exception
    {
        // The group is tied to the service's current room by its token, which is what puts a tab
        // for it, showing a member count of 0, among the tabs clicked below.
        NativeService.getInstance().getCoreMod().addGroup("{\"Name\":\"Reds\",\"Room\":" + NativeService.getRoom().getToken() + "}", null);
        mHost.clickLabel(R.id.leftMenu, "Icons");
        mHost.clickLabel(R.id.tabScrollView, "Reds: 0");

        mHost.clickIcon("Info");
        // No list view appears, so Info had no one to show.
        assertNull(mHost.top().findViewById(R.id.listView));

        mHost.clickIcon("Message");
        assertEquals("Send message to group Reds", heading());
        assertFalse(mHost.top().findViewById(R.id.send).isEnabled());
        // Tapping the background dismisses the overlay, and the pass lets it finish closing before
        // the next icon is clicked.
        mHost.click(R.id.background);
        mHost.pass(100);

        mHost.clickIcon("Quick Launch");
        assertEquals("Send link to group Reds", heading());
        assertFalse(mHost.top().findViewById(R.id.send).isEnabled());
        mHost.click(R.id.background);

        mHost.clickIcon("Rewards");
        mHost.click(R.id.addReward);
        // SENT was emptied in the shared setup, so an empty record here means the reward reached
        // no session.
        assertTrue(CoreMod.SENT.isEmpty());
    }
}
