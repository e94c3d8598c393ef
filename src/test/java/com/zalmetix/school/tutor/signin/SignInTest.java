/*
 * Exercises the sign-in screen's room list against the engine in a landscape tablet-sized
 * configuration. CoreMod.SENT is cleared before each launch so every test sees only the messages
 * it causes. Rooms are read back from NativeService's room list through CoreRoom, and outgoing
 * messages through CoreMod.sent. The view helpers read from the host's top activity, and the
 * fragment in splashContent tells which step is showing. Clicking addRoom creates and selects a
 * room, so most tests begin with it. cell and clickRoom act on the GridView's laid-out children,
 * so a hidden or clipped cell fails the test instead of being clicked.
 */
package com.zalmetix.school.tutor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.CoreRoom;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.fragment.signIn.ObjectivesFragment;
import com.zalmetix.school.tutor.fragment.signIn.SignInFragment;
import com.zalmetix.school.tutor.fragment.signIn.SplashWebContainerFragment;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sign-in screen: rooms are added, selected, renamed and deleted, and the class is started. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SignInTest
{
    private TutorHost mHost;

    @Before
    public void setUp()
    {
        // SENT is static and outlives a test, so it is emptied before the app launches.
        CoreMod.SENT.clear();
        mHost = new TutorHost();
        mHost.launch();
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

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private Fragment shown()
    {
        // The fragment in splashContent shows which sign-in step is on screen: the room list,
        // objectives or help.
        return ((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentById(R.id.splashContent);
    }

    private static CoreRoom room(int index) throws Exception
    {
        // The index is a position in the engine's room list; its token resolves to the CoreRoom,
        // and either call may throw.
        return CoreRoom.getCoreRoom(NativeService.getInstance(), NativeService.getRoomList().getTokenAtIndex(index));
    }

    /** The room's cell, laid out and visible inside the grid, as the user sees it. */
    private View cell(int index)
    {
        GridView grid = (GridView) view(R.id.gridView);
        // getChildAt indexes the grid's current children, so the assertions require the cell to
        // exist, show, have height and end within the grid before it is used.
        View cell = grid.getChildAt(index);
        assertNotNull(cell);
        assertTrue(cell.isShown() && cell.getHeight() > 0 && cell.getBottom() <= grid.getHeight());
        return cell;
    }

    private void clickRoom(int index)
    {
        GridView grid = (GridView) view(R.id.gridView);
        // Position and id both take the index, as the grid's own click would, and pump lets the
        // selection's effects run.
        grid.performItemClick(cell(index), index, index);
        mHost.pump();
    }

    /** The add button, pulsing on an empty list, makes "New Room 1" in the engine and selects it. */
    @Test
    public void addRoomCreatesAndSelectsIt() throws Exception
    {
        // With no rooms the add button carries an animation; after the first add it has none.
        assertNotNull(view(R.id.addRoom).getAnimation());
        mHost.click(R.id.addRoom);
        assertEquals(1, NativeService.getRoomList().getCount());
        assertEquals("New Room 1", room(0).getName());
        assertEquals("New Room 1", text(R.id.roomName));
        assertTrue(view(R.id.deleteRoom).isEnabled());
        assertNull(view(R.id.addRoom).getAnimation());
    }

    /** A default name already taken, in any case, is skipped. */
    @Test
    public void addRoomSkipsTakenName() throws Exception
    {
        mHost.click(R.id.addRoom);
        // Renaming the only room to "new room 2" takes the next default name in a different case,
        // so the second add must skip it.
        mHost.type(R.id.roomName, "new room 2");
        mHost.click(R.id.addRoom);
        assertEquals(2, NativeService.getRoomList().getCount());
        // Compared in lowercase so that a case-only match also fails.
        assertNotEquals("new room 2", room(1).getName().toLowerCase());
        assertEquals(room(1).getName(), text(R.id.roomName));
    }

    /** Tapping a room's cell selects and highlights it alone, and shows its name. */
    @Test
    public void tapSelectsRoom() throws Exception
    {
        mHost.click(R.id.addRoom);
        mHost.click(R.id.addRoom);
        // The room just added is the one selected.
        assertTrue(cell(1).isActivated());
        clickRoom(0);
        assertEquals("New Room 1", text(R.id.roomName));
        // The cover over the editor is hidden while a room is chosen.
        assertEquals(View.INVISIBLE, view(R.id.noSelectionContiner).getVisibility());
        assertTrue(cell(0).isActivated());
        assertFalse(cell(1).isActivated());
    }

    /**
     * Tapping the selected room again un-chooses it: its highlight goes, delete is off, the
     * editor is covered, and sign-in starts nothing.
     */
    @Test
    public void nothingSelectedBlocksDeleteEditorAndSignIn()
    {
        mHost.click(R.id.addRoom);
        // The only room is already selected by the add, so this tap deselects it.
        clickRoom(0);
        assertFalse(cell(0).isActivated());
        assertFalse(view(R.id.deleteRoom).isEnabled());
        View cover = view(R.id.noSelectionContiner);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(cover.isClickable());
        // The cover is as tall as the name field and clickable, so it lies over the editor and
        // takes its touches.
        assertEquals(view(R.id.roomName).getHeight(), cover.getHeight());
        mHost.click(R.id.signInContainer);
        // No signIn message goes out and the screen stays on the room list.
        assertTrue(CoreMod.sent("signIn").isEmpty());
        assertTrue(shown() instanceof SignInFragment);
    }

    /** Typing a new name renames the selected room in the engine. */
    @Test
    public void typingRenamesRoom() throws Exception
    {
        mHost.click(R.id.addRoom);
        mHost.type(R.id.roomName, "Maths 7B");
        assertEquals("Maths 7B", room(0).getName());
        // A valid rename leaves the validation line hidden.
        assertEquals(View.GONE, view(R.id.roomNameValidation).getVisibility());
    }

    /** A blank name or another room's name is refused, shown, and turns sign-in off. */
    @Test
    public void blankOrDuplicateNameRefused() throws Exception
    {
        mHost.click(R.id.addRoom);
        mHost.click(R.id.addRoom);
        // A name made only of spaces counts as blank.
        mHost.type(R.id.roomName, "   ");
        assertEquals("Field cannot be blank", text(R.id.roomNameValidation));
        assertFalse(view(R.id.signInContainer).isEnabled());
        // The duplicate check ignores case, and a refused name never reaches the engine, so room 1
        // keeps "New Room 2".
        mHost.type(R.id.roomName, "NEW ROOM 1");
        assertEquals("A room with the same name already exists", text(R.id.roomNameValidation));
        assertFalse(view(R.id.signInContainer).isEnabled());
        assertEquals("New Room 2", room(1).getName());
    }

    /** Delete removes the selected room from the engine; with no room chosen, sign-in does nothing. */
    @Test
    public void deleteRemovesRoom() throws Exception
    {
        mHost.click(R.id.addRoom);
        mHost.click(R.id.deleteRoom);
        assertEquals(0, NativeService.getRoomList().getCount());
        assertFalse(view(R.id.deleteRoom).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.noSelectionContiner).getVisibility());
        // Once the list is empty again, the add button's animation returns.
        assertNotNull(view(R.id.addRoom).getAnimation());
        mHost.click(R.id.signInContainer);
        assertTrue(CoreMod.sent("signIn").isEmpty());
        assertTrue(shown() instanceof SignInFragment);
    }

    /** Sign-in announces the tutor under the room's name, makes it the service's room and opens the objectives. */
    @Test
    public void signInOpensObjectives() throws Exception
    {
        mHost.click(R.id.addRoom);
        mHost.click(R.id.signInContainer);
        // The first signIn message carries the room's name as its data.
        assertEquals("New Room 1", CoreMod.sent("signIn").get(0).mData);
        // The service's room must be the very object that getCoreRoom returns for that token.
        assertSame(room(0), NativeService.getRoom());
        assertTrue(room(0).isSignedIn());
        assertTrue(shown() instanceof ObjectivesFragment);
    }

    /** Help opens the setup page for the device's language; its button closes it. */
    @Test
    public void helpShowsSetupPage()
    {
        mHost.click(R.id.help);
        assertTrue(shown() instanceof SplashWebContainerFragment);
        WebView page = (WebView) view(R.id.webView);
        // The asset folder follows the device language; under Robolectric's default English locale
        // that is en.
        assertEquals("file:///android_asset/en/Setup_and_Configuration.htm", shadowOf(page).getLastLoadedUrl());
        // The send button on the web container closes the page and returns to the room list.
        mHost.click(R.id.send);
        assertTrue(shown() instanceof SignInFragment);
    }
}
