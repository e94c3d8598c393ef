/*
 * Sends links through the Quick Launch overlay and checks the url items the core records, both the
 * sessions reached and the URL value. A bare host name gains an http scheme, while an https link
 * is kept as typed. An empty link is refused with a validation notice, and disconnected students
 * are left out. When only absent students are selected, the send falls back to the group tab
 * shown.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;

import org.junit.Test;

public class LinkTest extends GridActionTest
{
    /** "example.org" sent to Ann and Cy opens http://example.org at both, and the overlay closes. */
    @Test
    public void linkOpensAtTheSelectedStudents() throws Exception
    {
        // Positions 0 and 2 are the first and third tiles, so the link should reach mAnn and mCy
        // in that order.
        select(0, 2);
        mHost.clickIcon("Quick Launch");
        assertEquals("Sending to 2 students", heading());
        mHost.type(R.id.linkValue, "example.org");
        mHost.click(R.id.send);
        assertEquals(asList(mAnn, mCy), sessions("url"));
        assertEquals("http://example.org", last("url", "URL"));
        // The link field is gone, which shows the overlay closed after sending.
        assertNull(mHost.top().findViewById(R.id.linkValue));
    }

    /** An empty link is refused; an https link is kept; students who are gone are left out; with only absent ones chosen it goes to the group shown. */
    @Test
    public void emptyLinkAndAbsentStudents() throws Exception
    {
        CoreMod.studentDisconnect(mAnn);
        mHost.pass(100);
        mHost.clickIcon("Quick Launch");
        // With mAnn disconnected and nothing selected, the heading counts only the two students
        // still connected.
        assertEquals("Sending to 2 students", heading());
        mHost.click(R.id.send);
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.linkValidation).getVisibility());
        assertTrue(CoreMod.SENT.isEmpty());

        // mBob leaves while the overlay is open, and the send made afterwards still leaves him
        // out, so only mCy is reached.
        CoreMod.studentDisconnect(mBob);
        mHost.type(R.id.linkValue, "https://example.org/a");
        mHost.click(R.id.send);
        assertEquals(asList(mCy), sessions("url"));
        assertEquals("https://example.org/a", last("url", "URL"));

        // The only tile selected is the disconnected first student, so no present student is
        // chosen. The overlay then targets the group shown, and the send reaches mCy, the only one
        // still there, a second time.
        select(0);
        mHost.clickIcon("Quick Launch");
        assertEquals("Send link to group New Room 1", heading());
        mHost.type(R.id.linkValue, "example.org");
        mHost.click(R.id.send);
        assertEquals(asList(mCy, mCy), sessions("url"));
    }
}
