/*
 * Tests the objectives step that follows signing in to a room. Setup clears CoreMod.SENT, launches
 * the app, adds a room, signs in and keeps the service's room so its state can be checked after
 * sign-out. Tests either fill the lesson details and resume into the main screen, or stop the
 * class with Stop or Back. The stop tests wait for the sign-in fragment before checking that one
 * sign-out was sent.
 */
package com.zalmetix.school.tutor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.decatur.object.CoreTutor;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.fragment.signIn.SignInFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The objectives screen after sign-in: lesson details open the class, or the class is ended. */
@RunWith(RobolectricTestRunner.class)
public class ObjectivesTest
{
    private TutorHost mHost;
    private CoreRoom mRoom;

    @Before
    public void setUp() throws Exception
    {
        // Cleared before launch so exactly one signOut message can be counted.
        CoreMod.SENT.clear();
        mHost = new TutorHost();
        mHost.launch();
        mHost.click(R.id.addRoom);
        mHost.click(R.id.signInContainer);
        // Taken now because the room no longer exists once the class ends, yet its signed-out
        // state must still be readable.
        mRoom = NativeService.getRoom();
    }

    @After
    public void tearDown()
    {
        mHost.close();
    }

    private Fragment shown()
    {
        return ((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentById(R.id.splashContent);
    }

    /** The lesson details reach the engine and the main screen opens. */
    @Test
    public void resumeStoresDetailsAndOpensMainScreen() throws Exception
    {
        mHost.type(R.id.lessonTitle, "Fractions");
        mHost.type(R.id.tutorName, "Ms Tutor");
        mHost.type(R.id.objectives, "Add halves");
        mHost.type(R.id.outcomes, "One whole");
        // Resume stores all four details on the tutor and opens the main navigation screen.
        mHost.click(R.id.resumeRoom);
        assertTrue(mHost.top() instanceof MainNavigationActivity);
        CoreTutor tutor = NativeService.getTutor();
        assertEquals("Fractions", tutor.getLessonTitle());
        assertEquals("Ms Tutor", tutor.getTutorName());
        assertEquals("Add halves", tutor.getObjectives());
        assertEquals("One whole", tutor.getOutcomes());
    }

    /** Without a tutor name the screen stays, flags the field and stores nothing. */
    @Test
    public void emptyTutorNameRefused() throws Exception
    {
        mHost.type(R.id.lessonTitle, "Fractions");
        // Only the tutor name is missing; the splash screen stays and not even the lesson title
        // reaches the engine.
        mHost.click(R.id.resumeRoom);
        assertTrue(mHost.top() instanceof SplashActivity);
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.tutorNameValidation).getVisibility());
        assertEquals("", NativeService.getTutor().getLessonTitle());
    }

    /** Stop signs the tutor out of the room and returns to the sign-in screen. */
    @Test
    public void stopEndsClass()
    {
        mHost.click(R.id.stopRoom);
        // The checks run only once await sees the sign-in fragment in splashContent.
        mHost.await(() -> shown() instanceof SignInFragment);
        assertTrue(shown() instanceof SignInFragment);
        assertEquals(1, CoreMod.sent("signOut").size());
        assertTrue(mRoom.isSignedOut());
        assertFalse(NativeService.doesRoomExist());
    }

    /** Back on the objectives screen ends the class too, rather than just leaving it. */
    @Test
    public void backEndsClass()
    {
        // Back behaves like Stop: the room is signed out with a single signOut message.
        mHost.back();
        mHost.await(() -> shown() instanceof SignInFragment);
        assertTrue(mRoom.isSignedOut());
        assertEquals(1, CoreMod.sent("signOut").size());
    }
}
