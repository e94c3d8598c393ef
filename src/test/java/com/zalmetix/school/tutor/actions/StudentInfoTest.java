/*
 * Opens the Info screen from the action bar and reads its list texts, which alternate a student's
 * name with a details line. It checks that the screen lists the selected students, or every
 * student when none is selected. It also checks that the Info icon shows activated while the
 * screen is open and closes it on a second click.
 */
package com.zalmetix.school.tutor.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;

import org.junit.Test;

import java.util.List;

public class StudentInfoTest extends GridActionTest
{
    /** Info with Ann and Cy selected lists the two of them with their computers' details. */
    @Test
    public void infoListsTheSelectedStudents()
    {
        select(0, 2);
        mHost.clickIcon("Info");
        // Each name is followed by one details line joining the computer, address and user with
        // newlines.
        assertEquals(asList("Ann", "Computer: Ann\nAddress: ann-pc\nUser: Ann", "Cy", "Computer: Cy\nAddress: cy-pc\nUser: Cy"), listed());
    }

    /** With nothing selected every student is listed; the Info icon shows checked and closes the screen. */
    @Test
    public void infoOfEveryoneAndClose()
    {
        mHost.clickIcon("Info");
        // Names sit at the even indexes 0, 2 and 4 because each is followed by its details line.
        assertEquals(asList("Ann", "Bob", "Cy"), asList(listed().get(0), listed().get(2), listed().get(4)));
        assertTrue(mHost.icon("Info").isActivated());
        // A second click on the activated icon closes the list.
        mHost.clickIcon("Info");
        assertNull(mHost.top().findViewById(R.id.listView));
    }

    private List<String> listed()
    {
        return TutorHost.visibleTexts(mHost.top().findViewById(R.id.listView));
    }
}
