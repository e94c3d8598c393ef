/*
 * Shared fixture for the grid action tests. Before each test it resets the remembered group tab
 * and signs a tutor in with three students. It then clears any tile selection left over, connects
 * the three students and empties the core's record of sent items. Subclasses pick tiles with
 * select, read the overlay heading, and inspect what was recorded through sessions and last. The
 * host is closed after every test.
 */
package com.zalmetix.school.tutor.actions;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.fragment.results.ResultsFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen with Ann, Bob and Cy connected, on a tablet wide enough for every action bar
 * icon. A service, group tab and selection that an earlier test left in this process are cleared
 * first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class GridActionTest
{
    /**
     * Owns the signed-in app for one test and is closed in quit; every screen lookup goes through
     * its top view.
     */
    protected TutorHost mHost;
    /**
     * Session tokens returned by connecting each student, compared against the sessions the core
     * records as sent to.
     */
    protected int mAnn;
    protected int mBob;
    protected int mCy;

    @Before
    public void signIn() throws Exception
    {
        // The static field lives on between tests in one process, so it is reset before a new
        // screen is built from it.
        ResultsFragment.sPreviouslySelectedGroup = -2;
        mHost = new TutorHost();
        // The cast expects sign-in to end on the main navigation screen, whose results fragment
        // then has its adapter selections cleared.
        MainNavigationActivity main = (MainNavigationActivity) mHost.signIn("Ann", "Bob", "Cy");
        ((ResultsFragment) main.getContentFragment()).getAdapter().clearSelections();
        mAnn = CoreMod.studentConnect("Ann");
        mBob = CoreMod.studentConnect("Bob");
        mCy = CoreMod.studentConnect("Cy");
        // Cleared last, so items sent while signing in or connecting never count toward a test's
        // assertions.
        CoreMod.SENT.clear();
    }

    @After
    public void quit()
    {
        mHost.close();
    }

    /** Long-presses the first tile (multi-select) and taps the others, by position in the grid. */
    protected void select(int... positions)
    {
        // Tiles are taken as the grid's child views, so a position only reaches a tile the grid
        // has already laid out.
        GridView grid = mHost.top().findViewById(R.id.gridView);
        for (int i = 0; i < positions.length; i++)
        {
            View tile = grid.getChildAt(positions[i]);
            // Only the first tile goes through the long-click listener, which starts multi-select;
            // later tiles are ordinary item clicks added to it, each with its position also passed
            // as the id.
            if (i == 0)
            {
                grid.getOnItemLongClickListener().onItemLongClick(grid, tile, positions[i], positions[i]);
            }
            else
            {
                grid.performItemClick(tile, positions[i], positions[i]);
            }
            // Pumping after every tap lets the grid rebuild before the next tile is fetched by
            // index.
            mHost.pump();
        }
    }

    /** The heading of the overlay shown. */
    protected String heading()
    {
        // Reads whichever heading the topmost view shows, so it must be called while an overlay is
        // open.
        return ((TextView) mHost.top().findViewById(R.id.heading)).getText().toString();
    }

    /** The sessions that were sent this kind, in order. */
    protected static List<Integer> sessions(String kind)
    {
        List<Integer> sessions = new ArrayList<>();
        // Only each record's session is kept, so the list can be compared with asList of the
        // session fields; data is read separately through last.
        for (CoreMod.Sent sent : CoreMod.sent(kind))
        {
            sessions.add(sent.mSession);
        }
        return sessions;
    }

    /** A value of what was last sent of this kind. */
    protected static Object last(String kind, String key) throws JSONException
    {
        List<CoreMod.Sent> sent = CoreMod.sent(kind);
        // The last record's data is parsed as JSON; with no record of the kind, get(size - 1) is
        // get(-1) and throws IndexOutOfBoundsException.
        return new JSONObject(sent.get(sent.size() - 1).mData).get(key);
    }
}
