/*
 * Drives a student's help request from the core side and checks how the main screen shows it. The
 * badge on the Help Requests icon must count the open requests or hide. The list opened from that
 * icon must show the requesting student's name followed by the request text, and must empty again
 * once the request is withdrawn.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;

import org.junit.Test;

import java.util.Collections;

public class HelpRequestTest extends GridActionTest
{
    /** Bob asks for help: the Help Requests icon counts 1 and opens a list of his request alone. */
    @Test
    public void helpRequestIsCountedAndListed()
    {
        CoreMod.studentHelp(mBob, "Stuck on question 3", true);
        // The request arrives through the core, so the screen gets time to update before the badge
        // is read.
        mHost.pass(100);
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("1", badge().getText().toString());

        mHost.clickIcon("Help Requests");
        mHost.pass(100);
        // The grid texts come in pairs, the student's name and then the request text.
        assertEquals(asList("Bob", "Stuck on question 3"), TutorHost.visibleTexts(mHost.top().findViewById(R.id.gridView)));
    }

    /** A withdrawn request hides the badge and leaves the open list empty. */
    @Test
    public void withdrawnRequestIsGone()
    {
        CoreMod.studentHelp(mBob, "Stuck", true);
        mHost.clickIcon("Help Requests");
        // False with an empty text withdraws the request while its list is already open, so the
        // open list must refresh too.
        CoreMod.studentHelp(mBob, "", false);
        mHost.pass(100);
        assertEquals(View.GONE, badge().getVisibility());
        assertEquals(Collections.emptyList(), TutorHost.visibleTexts(mHost.top().findViewById(R.id.gridView)));
    }

    private TextView badge()
    {
        // The badge is looked up inside the icon's own view, not the whole screen.
        return mHost.icon("Help Requests").findViewById(R.id.badgeIcon);
    }
}
