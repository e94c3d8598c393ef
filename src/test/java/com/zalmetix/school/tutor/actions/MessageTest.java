/*
 * Sends messages through the Message overlay and checks the message items the core records. It
 * covers the receiving sessions, the Message and Timeout values, and a heading that counts several
 * recipients or names a single one. An empty text must be refused with a validation notice and
 * nothing sent.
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

public class MessageTest extends GridActionTest
{
    /** A message with a 30 s timeout to Ann and Cy reaches the two of them, and the overlay closes. */
    @Test
    public void messageReachesTheSelectedStudents() throws Exception
    {
        select(0, 2);
        mHost.clickIcon("Message");
        assertEquals("Sending to 2 students", heading());
        mHost.type(R.id.messageValue, "Hands up");
        mHost.type(R.id.timeoutValue, "30");
        mHost.click(R.id.send);
        assertEquals(asList(mAnn, mCy), sessions("message"));
        assertEquals("Hands up", last("message", "Message"));
        // The typed text 30 arrives as the number 30 in the sent JSON, not as a string.
        assertEquals(30, last("message", "Timeout"));
        assertNull(mHost.top().findViewById(R.id.messageValue));
    }

    /** An empty message is refused and sent nowhere; one student is named; a blank timeout sends 0. */
    @Test
    public void emptyMessageIsRefused() throws Exception
    {
        select(1);
        mHost.clickIcon("Message");
        // A single selected student is named in the heading instead of counted.
        assertEquals("Sending to Bob", heading());
        mHost.click(R.id.send);
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.messageValidation).getVisibility());
        // The refused send recorded nothing, since SENT was emptied in setup.
        assertTrue(CoreMod.SENT.isEmpty());

        mHost.type(R.id.messageValue, "Now");
        mHost.click(R.id.send);
        assertEquals(asList(mBob), sessions("message"));
        // The timeout field was never typed into, and the sent Timeout is 0.
        assertEquals(0, last("message", "Timeout"));
    }
}
