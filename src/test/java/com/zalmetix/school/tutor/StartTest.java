/*
 * Runs the app under Robolectric through TutorHost and checks where the start leads. Each test
 * gets a new host, and tearDown closes it so the service and its core do not carry into the next
 * test. The printed screen name and texts only help when reading a failed run. The assertions
 * check the activity type and, after launch, that the core has started.
 */
package com.zalmetix.school.tutor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher opens RootActivity, which leads to the sign-in screen with the core up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final TutorHost mHost = new TutorHost();

    @After
    public void tearDown()
    {
        mHost.close();
    }

    @Test
    public void launcherOpensSignInScreenWithCoreStarted()
    {
        Activity shown = mHost.launch();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String text : TutorHost.visibleTexts(shown))
        {
            System.out.println("  " + text);
        }
        assertTrue(shown instanceof SplashActivity);
        assertTrue(NativeService.isCoreStarted());
    }

    @Test
    public void signInReachesMainScreen()
    {
        Activity shown = mHost.signIn("Ann", "Bob");
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " " + TutorHost.visibleTexts(shown));
        assertTrue(shown instanceof MainNavigationActivity);
    }
}
