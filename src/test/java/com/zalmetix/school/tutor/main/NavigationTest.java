/*
 * Robolectric tests of the main navigation activity on a 1280 by 800 dp landscape screen, each
 * starting from a fresh host signed in with Ann and Bob. They open menu entries by number through
 * MainScreen and check three things: which fragment fills the content area, which action bar
 * fragment sits in actionBarContainer, and which entry is highlighted. Help tests read the last
 * URL the WebView's shadow loaded. Confirmation dialogs are answered by clicking their button and
 * handing the result to the main activity through its shadow.
 */
package com.zalmetix.school.tutor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.activity.SplashActivity;
import com.zalmetix.school.tutor.activity.TutorDialogActivity;
import com.zalmetix.school.tutor.fragment.WebContainerFragment;
import com.zalmetix.school.tutor.fragment.chat.ChatContainerFragment;
import com.zalmetix.school.tutor.fragment.info.InfoFragment;
import com.zalmetix.school.tutor.fragment.qanda.QandAResultsFragment;
import com.zalmetix.school.tutor.fragment.register.RegisterListingFragment;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's left menu, room info, help pages and back stack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class NavigationTest
{
    private TutorHost mHost;
    /**
     * The main activity returned by signIn; it is still checked after back destroys it.
     */
    private Activity mMain;

    @Before
    public void signIn() throws Exception
    {
        // A new host in every test, so no screen or service state carries over.
        mHost = MainScreen.host();
        mMain = mHost.signIn("Ann", "Bob");
    }

    /** Each menu entry opens its screen with its action bar and is highlighted; 3 and 4 have no entry. */
    @Test
    public void menuOpensEachScreen()
    {
        // Seven children, matching the entries used across these tests: 0, 1, 2, 5, 6, 7 and 8.
        assertEquals(7, ((ViewGroup) mMain.findViewById(R.id.leftMenu)).getChildCount());
        // Entry 0 comes last and, like entry 1, shows ResultsFragment with
        // ResultsActionBarFragment.
        int[] items = {1, 2, 5, 6, 0};
        Class<?>[] screens = {ResultsFragment.class, QandAResultsFragment.class, ChatContainerFragment.class, RegisterListingFragment.class, ResultsFragment.class};
        String[] bars = {"ResultsActionBarFragment", "QandAResultsActionBarFragment", "ChatContainerActionBarFragment", "RegisterListingActionBar", "ResultsActionBarFragment"};
        for (int i = 0; i < items.length; i++)
        {
            MainScreen.menu(mHost, items[i]);
            assertEquals(screens[i], MainScreen.content(mHost).getClass());
            // The action bar is compared by simple class name.
            assertEquals(bars[i], ((MainNavigationActivity) mMain).getSupportFragmentManager().findFragmentById(R.id.actionBarContainer).getClass().getSimpleName());
            assertEquals(items[i], MainScreen.highlighted(mMain));
        }
    }

    /** Leaving Chat while the grid's delayed refresh of two quick student events is pending does not crash. */
    @Test
    public void leavingChatWithRefreshPending()
    {
        MainScreen.menu(mHost, 5);
        // The host passes 300 before any student event, so Chat is settled first.
        mHost.pass(300);
        int ann = CoreMod.studentConnect("Ann");
        // A help request raised then dropped at once gives two quick events for the grid.
        CoreMod.studentHelp(ann, "Help", true);
        CoreMod.studentHelp(ann, "", false);
        mHost.pump();
        // Leaving for entry 0 before the delayed refresh has run, then passing time, lets it run
        // after Chat is gone.
        MainScreen.menu(mHost, 0);
        mHost.pass(300);
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
    }

    /** On a small landscape screen the bar leaves out the icons that don't fit, Blank among them, and the main screen opens. */
    @Test
    @Config(qualifiers = "w320dp-h240dp-land")
    public void smallScreenLeavesOutIcons()
    {
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
        // Null means no visible clickable view in the bar shows the blankAll text.
        assertNull(MainScreen.labelled(mMain.findViewById(R.id.actionBarContainer), mMain.getString(R.string.blankAll)));
    }

    /** Room info shows the address, room and tutor over the screen; tapping outside closes it. */
    @Test
    public void infoShowsRoomAndTutor()
    {
        MainScreen.menu(mHost, 7);
        assertTrue(MainScreen.content(mHost) instanceof InfoFragment);
        assertEquals(7, MainScreen.highlighted(mMain));
        // The shown address must equal the service's own value for getIPAddress(true).
        assertEquals(NativeService.getIPAddress(true), ((TextView) mMain.findViewById(R.id.ip)).getText().toString());
        assertEquals("New Room 1", ((TextView) mMain.findViewById(R.id.room)).getText().toString());
        assertEquals("Ms Tutor", ((TextView) mMain.findViewById(R.id.tutor)).getText().toString());

        // The overlay closes and the screen falls back to entry 0, not to the entry shown before.
        mHost.click(R.id.background);
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
        assertEquals(0, MainScreen.highlighted(mMain));
        // The tutor's name must be gone from every visible text, not just hidden behind the
        // content.
        assertFalse(TutorHost.visibleTexts(mMain).contains("Ms Tutor"));
    }

    /** The overview and each screen's help icon load the page from the device language's assets. */
    @Test
    public void helpShowsOverviewAndContextPages() throws Exception
    {
        MainScreen.menu(mHost, 8);
        assertTrue(MainScreen.content(mHost) instanceof WebContainerFragment);
        assertEquals("file:///android_asset/en/Overview.htm", page());
        assertEquals(8, MainScreen.highlighted(mMain));
        // Clicking send on the help page returns to the results screen and moves the highlight
        // back to 0.
        mHost.click(R.id.send);
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
        assertEquals(0, MainScreen.highlighted(mMain));

        String help = mMain.getString(R.string.help);
        // The help icon opens the page for the current screen without changing which menu entry is
        // highlighted.
        MainScreen.tap(mHost, R.id.actionBarContainer, help);
        assertEquals("file:///android_asset/en/Monitor_mode.htm", page());
        assertEquals(0, MainScreen.highlighted(mMain));
        // Back closes the help page before the next entry is opened.
        mHost.back();
        MainScreen.menu(mHost, 1);
        MainScreen.tap(mHost, R.id.actionBarContainer, help);
        assertEquals("file:///android_asset/en/Icon_mode.htm", page());
        mHost.back();
        MainScreen.menu(mHost, 5);
        MainScreen.tap(mHost, R.id.actionBarContainer, help);
        assertEquals("file:///android_asset/en/Chat.htm", page());
        for (String asset : new String[] {"Overview.htm", "Monitor_mode.htm", "Icon_mode.htm", "Chat.htm"})
        {
            // open throws IOException for a missing asset, so each loaded page must exist in the
            // en folder.
            mMain.getAssets().open("en/" + asset).close();
        }

        MainScreen.menu(mHost, 7);
        // Room info's action bar has no help icon.
        assertNull(MainScreen.labelled(mMain.findViewById(R.id.actionBarContainer), help));
    }

    /** On a German device, whose help pages don't ship, the English overview loads. */
    @Test
    @Config(qualifiers = "+de")
    public void helpFallsBackToEnglish()
    {
        MainScreen.menu(mHost, 8);
        assertEquals("file:///android_asset/en/Overview.htm", page());
    }

    /** Back closes pages and overlays, then at the root leaves the main screen for the objectives screen. */
    @Test
    public void backAtRootReturnsToObjectives()
    {
        // Opening 6, 7, 8 and 0 in turn stacks nothing, so the back presses below only undo the
        // help page and the info overlay.
        MainScreen.menu(mHost, 6);
        MainScreen.menu(mHost, 7);
        MainScreen.menu(mHost, 8);
        MainScreen.menu(mHost, 0);
        MainScreen.tap(mHost, R.id.actionBarContainer, mMain.getString(R.string.help));
        // The first back closes the help page and keeps the main activity.
        assertTrue(mHost.back() instanceof MainNavigationActivity);
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
        MainScreen.menu(mHost, 7);
        // Back closes room info while the main activity stays.
        assertTrue(mHost.back() instanceof MainNavigationActivity);
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);

        // With nothing left to close, back finishes the main activity and the splash screen shows
        // with resumeRoom visible.
        Activity shown = mHost.back();
        assertTrue(mMain.isDestroyed());
        assertTrue(shown instanceof SplashActivity);
        assertTrue(shown.findViewById(R.id.resumeRoom).isShown());
    }

    /** Leaving a running register (under room info too) asks first; the answer reaches the register screen, which acts on OK only. */
    @Test
    public void leavingRunningRegisterForwardsConfirmationToRegister() throws Exception
    {
        MainScreen.menu(mHost, 6);
        // The register is started from the action bar, takes the class value, and is confirmed
        // with OK.
        MainScreen.tap(mHost, R.id.actionBarContainer, mMain.getString(R.string.beginRegister));
        mHost.click(R.id.useClassVal);
        mHost.click(R.id.ok);
        assertTrue(NativeService.getRegister().inProgress());
        // Room info opens on top of the running register, so the confirmation below is asked from
        // under it.
        MainScreen.menu(mHost, 7);

        MainScreen.menu(mHost, 0);
        // Cancel keeps the register running and leaves room info in place.
        answer(R.id.cancel);
        assertTrue(NativeService.getRegister().inProgress());
        assertTrue(MainScreen.content(mHost) instanceof InfoFragment);

        MainScreen.menu(mHost, 0);
        // OK ends the register and then carries out the switch to entry 0.
        answer(R.id.ok);
        assertFalse(NativeService.getRegister().inProgress());
        assertTrue(MainScreen.content(mHost) instanceof ResultsFragment);
        assertEquals(0, MainScreen.highlighted(mMain));
    }

    private String page()
    {
        // The URL is read from the top activity's webView, which must exist there.
        return shadowOf((WebView) mHost.top().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Taps a button of the confirmation dialog; its result reaches the main screen before it resumes. */
    private void answer(int button)
    {
        Activity dialog = mHost.top();
        assertTrue(dialog instanceof TutorDialogActivity);
        dialog.findViewById(button).performClick();
        // The result code and intent are those the click set on the dialog.
        shadowOf(mMain).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        mHost.pump();
    }
}
