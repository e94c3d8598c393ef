/*
 * Exercises the tutor's student grid under Robolectric on a wide landscape screen. Each test signs
 * in three students and connects only Ann, then drives the grid through MainScreen helpers and
 * host clicks, pumping after each action. Assertions read the current ResultsFragment's adapter,
 * views in the main activity and the service's CoreMod session status. Tests that wait for a
 * change poll up to 100 times, sleeping 10 ms and pumping between checks. Thumbnail widths are
 * checked against the tile width rounded down to a multiple of four.
 */
package com.zalmetix.school.tutor.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreGroup;
import com.zalmetix.decatur.object.GroupList;
import com.zalmetix.decatur.object.Thumbnail;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.adapter.clients.DetailsStudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.IconStudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.StudentAdapter;
import com.zalmetix.school.tutor.adapter.clients.ThumbnailStudentAdapter;
import com.zalmetix.school.tutor.fragment.groups.GroupResultsFragment;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;
import com.zalmetix.school.tutor.service.NativeService;
import com.zalmetix.school.tutor.utils.BundleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The student grid: views, selection, connecting, refresh, zoom and groups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GridTest
{
    private TutorHost mHost;
    private Activity mMain;
    /**
     * The running service's CoreMod instance, used to disconnect sessions and read their status.
     */
    private CoreMod mCore;
    private int mAnn;

    @Before
    public void signIn() throws Exception
    {
        // MainScreen supplies the host, and the class's configuration qualifiers fix the screen
        // size that the layout checks depend on.
        mHost = MainScreen.host();
        mMain = mHost.signIn("Ann", "Bob", "Cy");
        mCore = NativeService.getInstance().getCoreMod();
        // Only Ann is connected here; Bob and Cy are signed in but not connected unless a test
        // connects them.
        mAnn = CoreMod.studentConnect("Ann");
    }

    /** Thumbnails are captured at the tile size, icons hide the zoom, the details list comes back as a list. */
    @Test
    public void menuChoosesThumbnailsIconsOrDetails()
    {
        StudentAdapter students = grid().getAdapter();
        assertTrue(students instanceof ThumbnailStudentAdapter);
        // Capture width is the tile width rounded down to a multiple of four; a 203-pixel tile
        // gives 4 * 50 = 200.
        assertEquals(4 * (students.getThumbnailWidth() / 4), Thumbnail.getBitmap(mAnn).getWidth());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.zoomIn).getVisibility());

        // Menu entry 1 switches to icons, which hides the zoom control, and that entry becomes the
        // highlighted one.
        MainScreen.menu(mHost, 1);
        assertTrue(grid().getAdapter() instanceof IconStudentAdapter);
        assertEquals(View.GONE, mMain.findViewById(R.id.zoomIn).getVisibility());
        assertEquals(1, MainScreen.highlighted(mMain));

        ((MainNavigationActivity) mMain).setContentFragment(ResultsFragment.class.getCanonicalName(), BundleUtils.getBundleFromInt(0));
        // After the content fragment is replaced directly with a bundle holding 0, pumping loads
        // it and the highlight reads 0.
        mHost.pump();
        assertEquals(0, MainScreen.highlighted(mMain));
        MainScreen.tap(mHost, R.id.actionBarContainer, mMain.getString(R.string.help));
        mHost.back();
        // After help is opened and left with back, laying out shows the details adapter in a
        // single column.
        MainScreen.layout(mHost);
        assertTrue(grid().getAdapter() instanceof DetailsStudentAdapter);
        assertEquals(1, ((GridView) mMain.findViewById(R.id.gridView)).getNumColumns());
        assertEquals(View.GONE, mMain.findViewById(R.id.zoomIn).getVisibility());
    }

    /** A tap selects one student, whose tile is marked all over, a long press adds more; a group tab shows that group, all of it the target. */
    @Test
    public void tapsSelectStudentsAndTabSelectsGroup() throws Exception
    {
        StudentAdapter students = grid().getAdapter();
        // Tokens are read by adapter position, so the expected lists follow grid order.
        int ann = token(0), bob = token(1), cy = token(2);
        View watch = MainScreen.labelled(mMain.findViewById(R.id.actionBarContainer), "Watch");
        MainScreen.tile(mHost, 0);
        mHost.pump();
        assertEquals(asList(ann), students.getSelectedTokens());
        assertTrue(watch.isEnabled());
        MainScreen.layout(mHost);
        View tile = ((GridView) mMain.findViewById(R.id.gridView)).getChildAt(0);
        // Measured after layout so heights are real: the multiple-select overlay spans the whole
        // tile height.
        assertEquals(tile.getHeight(), tile.findViewById(R.id.performMultipleSelectCandidate).getHeight());
        MainScreen.tile(mHost, 1);
        mHost.pump();
        // A plain tap replaces the selection rather than adding to it.
        assertEquals(asList(bob), students.getSelectedTokens());
        MainScreen.press(mHost, 0);
        MainScreen.tile(mHost, 2);
        mHost.pump();
        // The long press then the tap append in order: Bob kept, Ann from the press, Cy from the
        // tap. Watch was enabled with one student selected and is disabled with three.
        assertEquals(asList(bob, ann, cy), students.getSelectedTokens());
        assertFalse(watch.isEnabled());

        // Red is created straight in the room's group list, with Cy as its only member.
        CoreGroup.addGroup(NativeService.getInstance(), NativeService.getRoom().getToken(), "Red").setClients(asList(cy));
        MainScreen.menu(mHost, 0);
        // The tab is labelled with group name and member count; tapping it narrows the grid to
        // Red, and the target tokens are its members.
        MainScreen.tap(mHost, R.id.tabScrollView, "Red: 1");
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(asList(cy), grid().getAdapter().getTargetTokens());
        MainScreen.menu(mHost, 1);
        // The group filter stays in force after switching to icons.
        assertEquals(1, grid().getAdapter().getCount());
    }

    /** A double tap connects a student whose session dropped, and starts no second connection to a connected one. */
    @Test
    public void doubleTapConnectsStudent()
    {
        mCore.disconnectSession(mAnn);
        mHost.pump();
        MainScreen.tile(mHost, 0);
        MainScreen.tile(mHost, 0);
        // Two taps in a row form the double tap; status is 2 before pumping and 3 after.
        assertEquals(2, mCore.getSessionStatus(mAnn));
        mHost.pump();
        assertEquals(3, mCore.getSessionStatus(mAnn));

        int bob = CoreMod.studentConnect("Bob");
        MainScreen.tile(mHost, 1);
        MainScreen.tile(mHost, 1);
        // Bob is already connected, and his status stays 3 after a double tap.
        assertEquals(3, mCore.getSessionStatus(bob));
    }

    /** Pulling the grid down calls the room again and reconnects a dropped student; the spinner goes after a second. */
    @Test
    public void pullDownRefreshesAndReconnects() throws Exception
    {
        mCore.disconnectSession(mAnn);
        mHost.pump();
        // Cleared after the disconnect so the refresh count covers only the pull.
        CoreMod.SENT.clear();
        SwipeRefreshLayout swipe = mMain.findViewById(R.id.swipe_container);
        MainScreen.pull(swipe);
        assertTrue(swipe.isRefreshing());
        // Polls up to 100 times, 10 ms apart, until Ann's status reaches 3.
        for (int i = 0; i < 100 && mCore.getSessionStatus(mAnn) != 3; i++)
        {
            Thread.sleep(10);
            mHost.pump();
        }
        assertEquals(1, CoreMod.sent("refresh").size());
        assertEquals(3, mCore.getSessionStatus(mAnn));
        // The spinner is still showing after the reconnect; only moving the looper clock on one
        // second clears it.
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());
    }

    /** Zoom steps the tiles and restarts capture at their size, dims at the limits; fit sizes twenty to the grid, every tile inside. */
    @Test
    public void zoomChangesTileAndCaptureSize() throws Exception
    {
        StudentAdapter students = grid().getAdapter();
        View zoomIn = mMain.findViewById(R.id.zoomIn), zoomOut = mMain.findViewById(R.id.zoomOut);
        // Baseline width, which one zoom in followed by one zoom out must restore.
        int width = students.getThumbnailWidth();
        mHost.click(R.id.zoomIn);
        assertTrue(students.getThumbnailWidth() > width);
        assertEquals(4 * (students.getThumbnailWidth() / 4), Thumbnail.getBitmap(mAnn).getWidth());
        mHost.click(R.id.zoomOut);
        assertEquals(width, students.getThumbnailWidth());

        while (zoomIn.isEnabled())
        {
            mHost.click(R.id.zoomIn);
        }
        // At the limit the button is disabled and dimmed to alpha 0.2.
        assertEquals(0.2f, zoomIn.getAlpha(), 0);
        assertTrue(zoomOut.isEnabled());
        while (zoomOut.isEnabled())
        {
            mHost.click(R.id.zoomOut);
        }
        assertEquals(0.2f, zoomOut.getAlpha(), 0);
        int smallest = students.getThumbnailWidth();

        // Seventeen more students join the three signed in, so the grid holds twenty.
        for (int i = 4; i <= 20; i++)
        {
            CoreMod.studentConnect("Student " + i);
        }
        mHost.click(R.id.zoomAuto);
        // Waits, up to 100 polls, for fit to move the width off the smallest size.
        for (int i = 0; i < 100 && students.getThumbnailWidth() == smallest; i++)
        {
            Thread.sleep(10);
            mHost.pump();
        }
        MainScreen.layout(mHost);
        GridView grid = mMain.findViewById(R.id.gridView);
        assertTrue(students.getThumbnailWidth() > smallest);
        // Columns times tile width fit within the grid width. Position 19 is the last visible item
        // and its bottom lies inside the grid, so all twenty show without scrolling.
        assertTrue(grid.getNumColumns() * students.getThumbnailWidth() <= grid.getWidth());
        assertEquals(19, grid.getLastVisiblePosition());
        assertTrue(grid.getChildAt(19).getBottom() <= grid.getHeight());
        assertEquals(4 * (students.getThumbnailWidth() / 4), Thumbnail.getBitmap(mAnn).getWidth());
    }

    /** The groups screen makes a group of the selected students, saves its members, deletes it; a blank name is refused. */
    @Test
    public void manageGroups() throws Exception
    {
        mHost.click(R.id.manage);
        assertTrue(MainScreen.content(mHost) instanceof GroupResultsFragment);
        // Save starts disabled, since no group exists yet.
        assertFalse(mMain.findViewById(R.id.saveGroup).isEnabled());
        MainScreen.tile(mHost, 0);
        mHost.pump();
        mHost.click(R.id.addGroup);
        // Adding with an empty name sets an error on the field and creates no group.
        assertNotNull(((EditText) mMain.findViewById(R.id.groupName)).getError());
        assertEquals(0, groups().getCount());

        mHost.type(R.id.groupName, "Red");
        mHost.click(R.id.addGroup);
        assertEquals(1, groups().getCount());
        assertTrue(TutorHost.visibleTexts(mMain).contains("Red: 1"));
        assertTrue(mMain.findViewById(R.id.deleteGroup).isEnabled());
        MainScreen.tile(mHost, 1);
        mHost.pump();
        // After the second tile is tapped, saving raises Red's label count from 1 to 2.
        mHost.click(R.id.saveGroup);
        assertTrue(TutorHost.visibleTexts(mMain).contains("Red: 2"));
        mHost.click(R.id.deleteGroup);
        assertEquals(0, groups().getCount());
        assertFalse(TutorHost.visibleTexts(mMain).contains("Red: 2"));
        assertFalse(mMain.findViewById(R.id.deleteGroup).isEnabled());

        // Back returns to the main activity with the plain results grid as content.
        assertTrue(mHost.back() instanceof MainNavigationActivity);
        assertEquals(ResultsFragment.class, MainScreen.content(mHost).getClass());
        MainScreen.menu(mHost, 2);
        // Manage is disabled under menu entry 2 and hidden under entry 6.
        assertFalse(mMain.findViewById(R.id.manage).isEnabled());
        MainScreen.menu(mHost, 6);
        assertEquals(View.GONE, mMain.findViewById(R.id.manage).getVisibility());
    }

    private ResultsFragment grid()
    {
        return (ResultsFragment) MainScreen.content(mHost);
    }

    private int token(int position)
    {
        // Adapter items are Client objects, and their token identifies the student.
        return ((Client) grid().getAdapter().getItem(position)).getToken();
    }

    private GroupList groups() throws Exception
    {
        // Reads the room's group list from the service on every call, so counts reflect the latest
        // change.
        return GroupList.getGroupListFromRoom(NativeService.getInstance(), NativeService.getRoom().getToken());
    }
}
