/*
 * Checks the viewer that shows a student's screen, opened from the results screen. The host first
 * signs in students Ann and Bob, whose session ids come from CoreMod.studentConnect. Tests choose
 * students in the results GridView and tap Watch. They then drive the TutorSurfaceViewActivity
 * with hand-built multi-pointer MotionEvents and read engine state back through mCore's tagged
 * values and isSessionViewing. The viewer posts its work to the main looper, so every action is
 * followed by advancing the looper clock and pumping the host. find locates controls by text or by
 * the drawable resource Robolectric records, then climbs to the nearest clickable ancestor.
 */
package com.zalmetix.school.tutor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.TutorSurfaceViewActivity;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;
import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Watching a student's screen from the results screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class ViewerTest
{
    private TutorHost mHost;
    private CoreMod mCore;
    /**
     * Session ids from studentConnect, compared with the viewer's session id and used as keys into
     * the engine.
     */
    private int mAnn;
    private int mBob;

    @Before
    public void signIn() throws Exception
    {
        mHost = new TutorHost();
        // Ann and Bob are signed in first; studentConnect then returns each student's session id.
        mHost.signIn("Ann", "Bob");
        mAnn = CoreMod.studentConnect("Ann");
        mBob = CoreMod.studentConnect("Bob");
        mCore = NativeService.getInstance().getCoreMod();
    }

    @After
    public void quit()
    {
        // Stops the service and pumps so its shutdown runs before the next test builds a new host.
        mHost.service().stopSelf();
        mHost.pump();
    }

    /** The Watch icon opens the viewer on the selected student's session, shown by the engine. */
    @Test
    public void watchShowsSelectedStudentsScreen() throws Exception
    {
        select("Bob");
        TutorSurfaceViewActivity viewer = watch();
        assertEquals(mBob, viewer.getSessionId());
        // The viewer reports that it was opened from the app, and the engine is viewing Bob's
        // session but not Ann's.
        assertEquals(SurfaceViewActivity.FROM_APP, viewer.getFromMode());
        assertTrue(mCore.isSessionViewing(mBob));
        assertFalse(mCore.isSessionViewing(mAnn));
    }

    /** The panel's Monitors dropdown switches the engine view to the chosen monitor. */
    @Test
    public void monitorDropdownSwitchesMonitor() throws Exception
    {
        // Set on Bob's session before Watch so the viewer reads it when it opens; with it the
        // panel lists "Monitor 2".
        mCore.setTaggedInt(mBob, 216, 2);
        select("Bob");
        TutorSurfaceViewActivity viewer = watch();
        // Opens the panel that holds the Monitors and exit icons.
        mHost.click(R.id.panelHandle);
        tap(icon(viewer, R.drawable.ic_menu_monitors));
        tap(text(viewer, "Monitor 2"));
        // Monitor indexes start at zero, so "Monitor 2" is index 1.
        assertEquals(1, viewer.getCoreView().getSelectedMonitor());
        assertTrue(((CheckedTextView) text(viewer, "Monitor 2")).isChecked());
    }

    /** One monitor hides the Monitors icon and an edge press counts nothing; with three, holding an edge steps back or on, wrapping round. */
    @Test
    public void edgeHoldStepsThroughMonitors() throws Exception
    {
        select("Ann");
        TutorSurfaceViewActivity viewer = watch();
        assertEquals(View.GONE, icon(viewer, R.drawable.ic_menu_monitors).getVisibility());
        // Ann's session has no value set, so the Monitors icon is hidden and a press 5 px from the
        // left edge shows no count-up indicator.
        touch(viewer, MotionEvent.ACTION_DOWN, 5, 300);
        assertEquals(View.GONE, viewer.getCountUpIndicatorLeft().getVisibility());
        touch(viewer, MotionEvent.ACTION_UP, 5, 300);
        // Back closes Ann's viewer before Bob's is opened.
        mHost.back();

        mCore.setTaggedInt(mBob, 216, 3);
        select("Bob");
        viewer = watch();
        assertEquals(View.VISIBLE, icon(viewer, R.drawable.ic_menu_monitors).getVisibility());
        // Holding near the left edge steps back from monitor 0 and wraps to 2, the last of three;
        // holding near the right edge then steps on from 2 and wraps to 0.
        hold(viewer, 5);
        assertEquals(2, viewer.getCoreView().getSelectedMonitor());
        assertTrue(((CheckedTextView) text(viewer, "Monitor 3")).isChecked());
        hold(viewer, viewer.getWindow().getDecorView().getWidth() - 5);
        assertEquals(0, viewer.getCoreView().getSelectedMonitor());
    }

    /** A pinch zooms the engine view and a two-finger drag pans it, each sign showing while it lasts. */
    @Test
    public void pinchZoomsAndDragPans() throws Exception
    {
        select("Bob");
        TutorSurfaceViewActivity viewer = watch();
        int view = viewer.getCoreView().getToken();
        View zoomSign = viewer.findViewById(R.id.zoomImage);
        View moveSign = viewer.findViewById(R.id.moveImage);
        // OR-ing 1 << ACTION_POINTER_INDEX_SHIFT into the action marks the event as concerning the
        // second pointer, index 1.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(viewer, MotionEvent.ACTION_DOWN, 460, 300);
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << second, 460, 300, 560, 300);
        // The fingers start 100 px apart and move to 200 px apart; doubling the spread gives the
        // stored zoom of "2.0".
        touch(viewer, MotionEvent.ACTION_MOVE, 410, 300, 610, 300);
        assertEquals(View.VISIBLE, zoomSign.getVisibility());
        touch(viewer, MotionEvent.ACTION_POINTER_UP | 1 << second, 410, 300, 610, 300);
        assertEquals(View.GONE, zoomSign.getVisibility());
        assertEquals("2.0", mCore.getTaggedString(view, 37, ""));
        // Kept for comparison after the pan.
        int left = mCore.getTaggedInt(view, 38, 0);

        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << second, 410, 300, 610, 300);
        // Both fingers move 50 px left while staying 200 px apart, so this is a pan: tag 38 grows
        // and the zoom stays "2.0".
        touch(viewer, MotionEvent.ACTION_MOVE, 360, 300, 560, 300);
        assertEquals(View.VISIBLE, moveSign.getVisibility());
        touch(viewer, MotionEvent.ACTION_POINTER_UP | 1 << second, 360, 300, 560, 300);
        // The move sign is checked only after the last finger lifts.
        touch(viewer, MotionEvent.ACTION_UP, 360, 300);
        assertEquals(View.GONE, moveSign.getVisibility());
        assertTrue(mCore.getTaggedInt(view, 38, 0) > left);
        assertEquals("2.0", mCore.getTaggedString(view, 37, ""));
    }

    /** Exit closes the viewer and the engine view; the student stays connected. */
    @Test
    public void exitClosesViewer() throws Exception
    {
        select("Bob");
        TutorSurfaceViewActivity viewer = watch();
        mHost.click(R.id.panelHandle);
        tap(icon(viewer, R.drawable.ic_menu_exit_view));
        // Exit finishes the viewer and stops the engine view, while Bob's session status stays at
        // the value checked.
        assertTrue(viewer.isFinishing());
        assertTrue(mHost.top() instanceof MainNavigationActivity);
        assertFalse(mCore.isSessionViewing(mBob));
        assertEquals(3, mCore.getSessionStatus(mBob));
    }

    /** Back closes the viewer, and so does the student disconnecting. */
    @Test
    public void backOrDisconnectClosesViewer() throws Exception
    {
        select("Bob");
        watch();
        // back returns the activity that is now on top.
        assertTrue(mHost.back() instanceof MainNavigationActivity);
        assertFalse(mCore.isSessionViewing(mBob));

        TutorSurfaceViewActivity viewer = watch();
        // The watched student disconnects; the pump delivers this, and the viewer closes without
        // any user action.
        CoreMod.studentDisconnect(mBob);
        assertTrue(mHost.pump() instanceof MainNavigationActivity);
        assertTrue(viewer.isFinishing());
        assertFalse(mCore.isSessionViewing(mBob));
    }

    /** With nobody selected (two watchable) Watch is off; of several targets only the connected one is opened. */
    @Test
    public void watchNeedsOneWatchableTarget() throws Exception
    {
        // With nobody selected, Watch is off.
        assertFalse(text(mHost.top(), "Watch").isEnabled());

        CoreMod.studentDisconnect(mAnn);
        GridView grid = mHost.top().findViewById(R.id.gridView);
        // After Ann disconnects, the long click on the first cell and the tap on Bob leave several
        // targets, of which only Bob is still connected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        select("Bob");
        assertEquals(mBob, watch().getSessionId());
        assertTrue(mHost.back() instanceof MainNavigationActivity);
    }

    /** A student who disconnects as Watch is tapped gets a viewer that closes at once; then Watch is off. */
    @Test
    public void disconnectedStudentGetsNoViewer() throws Exception
    {
        select("Bob");
        CoreMod.studentDisconnect(mBob);
        tap(text(mHost.top(), "Watch"));
        assertTrue(mHost.top() instanceof MainNavigationActivity);
        // The static mInterface is null once no viewer remains.
        assertNull(BasicSurfaceViewActivity.mInterface);
        assertFalse(mCore.isSessionViewing(mBob));
        // Watch goes off only after the looper has run for 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(text(mHost.top(), "Watch").isEnabled());
    }

    /**
     * Clicks every cell whose Client has the name; getChildAt(i) assumes that every cell is laid
     * out.
     */
    private void select(String name) throws Exception
    {
        GridView grid = mHost.top().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++)
        {
            if (name.equals(((Client) grid.getItemAtPosition(i)).getName()))
            {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        mHost.pump();
    }

    private TutorSurfaceViewActivity watch()
    {
        tap(text(mHost.top(), "Watch"));
        TutorSurfaceViewActivity viewer = (TutorSurfaceViewActivity) mHost.top();
        ((CoreSurfaceView) viewer.findViewById(R.id.surfaceView)).onSurfaceCreated(null, null);
        settle();
        return viewer;
    }

    private void tap(View view)
    {
        // A hidden or disabled control fails the test instead of being clicked silently.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        settle();
    }

    /** Lets the frames run that posted work waits behind, then delivers what follows. */
    private void settle()
    {
        // 100 ms of looper time lets frame-timed posts run before pump delivers what they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mHost.pump();
    }

    private void hold(Activity viewer, float x)
    {
        touch(viewer, MotionEvent.ACTION_DOWN, x, 300);
        // Holding for 1100 ms of looper time lets timed hold callbacks fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(viewer, MotionEvent.ACTION_UP, x, 300);
    }

    private void touch(Activity viewer, int action, float... xy)
    {
        // xy holds x,y pairs, one per pointer; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to count-1, so each pointer's id equals its index.
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state, device, source and flags
        // are 0, and precision is 1.
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        mHost.pump();
    }

    private static View text(Activity activity, String text)
    {
        return find(activity.getWindow().getDecorView(), text, 0);
    }

    private static View icon(Activity activity, int drawable)
    {
        return find(activity.getWindow().getDecorView(), null, drawable);
    }

    private static View find(View view, String text, int drawable)
    {
        // Text is matched with contentEquals so styled CharSequences also match; images are
        // matched by the resource id Robolectric records on the drawable.
        if ((view instanceof TextView && text != null && text.contentEquals(((TextView) view).getText()))
                || (view instanceof ImageView && drawable != 0 && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable))
        {
            // The matched label or icon may sit inside a clickable row, so the search climbs to
            // the nearest clickable ancestor.
            while (!view.isClickable())
            {
                view = (View) view.getParent();
            }
            return view;
        }
        // Searches depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text, drawable);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
