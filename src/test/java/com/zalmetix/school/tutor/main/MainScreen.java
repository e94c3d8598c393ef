/*
 * Static helpers that drive the main navigation screen in Robolectric tests. Each helper acts on
 * the views of the host's top activity and most end with host.pump(), returning the activity then
 * on top. Finding by label walks the visible view tree depth-first to a TextView with exactly that
 * text, then climbs to the nearest ancestor with a click listener. The tile helpers address the
 * grid by child index, so the position must be a child that is currently laid out.
 */
package com.zalmetix.school.tutor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;
import com.zalmetix.school.tutor.activity.MainNavigationActivity;
import com.zalmetix.school.tutor.fragment.TutorFragment;

import java.lang.reflect.Method;
import java.time.Duration;

/** What the tutor does on the main screen: the left menu, labelled icons and tabs, the student tiles. */
final class MainScreen
{
    /**
     * Only static members, so no instance is ever made.
     */
    private MainScreen()
    {
    }

    /** A host for a fresh app (TutorHost ends the service an earlier test left running). */
    static TutorHost host()
    {
        return new TutorHost();
    }

    /** Taps the left menu entry with this number. */
    static Activity menu(TutorHost host, int item)
    {
        // findViewWithTag compares with equals, so the menu children must carry Integer tags; an
        // unknown number gives a NullPointerException here.
        host.top().findViewById(R.id.leftMenu).findViewWithTag(item).performClick();
        return host.pump();
    }

    /** The number of the highlighted menu entry, or -1. */
    static int highlighted(Activity main)
    {
        ViewGroup menu = main.findViewById(R.id.leftMenu);
        for (int i = 0; i < menu.getChildCount(); i++)
        {
            // The first activated child wins, and its tag must be an Integer or the cast throws.
            if (menu.getChildAt(i).isActivated())
            {
                return (Integer) menu.getChildAt(i).getTag();
            }
        }
        return -1;
    }

    static TutorFragment content(TutorHost host)
    {
        // The cast throws if something else, such as a dialog activity, is on top.
        return ((MainNavigationActivity) host.top()).getContentFragment();
    }

    /** Taps the clickable view (action bar icon, group tab) that shows this label inside the view with this id. */
    static Activity tap(TutorHost host, int within, String label)
    {
        // If no visible view shows the label, labelled returns null and the click throws.
        labelled(host.top().findViewById(within), label).performClick();
        return host.pump();
    }

    /** The clickable view that shows this label, or null. */
    static View labelled(View within, String label)
    {
        View view = find(within, label);
        // Climbing is needed because the label is often a TextView inside a clickable container,
        // not the clickable view itself.
        while (view != null && !view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Lets the window lay out what the last steps changed. */
    static void layout(TutorHost host)
    {
        View window = host.top().getWindow().getDecorView();
        // At most 20 rounds of 20 ms, so 400 ms of main-looper time, stopping as soon as no layout
        // is pending.
        for (int i = 0; i < 20 && window.isLayoutRequested(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static View find(View view, String label)
    {
        // A hidden or gone view hides its whole subtree, so labels under it are never matched.
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // The whole text must match exactly, case included.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                // Children are searched in order and the first match anywhere in the tree is
                // returned.
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the student tile at this position of the screen's grid; two taps in a row are a double tap. */
    static void tile(TutorHost host, int position)
    {
        GridView grid = host.top().findViewById(R.id.gridView);
        // The position is passed as both position and row id, and there is no pump, so callers
        // pump themselves.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * Pulls the list down past the refresh distance and lets go. Robolectric draws nothing, so the
     * end of the spinner's move (View.onAnimationEnd of the layout's circle) is delivered here.
     */
    static void pull(ViewGroup swipe) throws Exception
    {
        long now = SystemClock.uptimeMillis();
        // All events share one timestamp; the finger starts at y 50 and moves in 15 steps of 40 px
        // from 90 to 650, 600 px in all.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int y = 90; y <= 650; y += 40)
        {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 650, 0));
        // Reflection is needed because onAnimationEnd is protected on View.
        Method arrived = View.class.getDeclaredMethod("onAnimationEnd");
        arrived.setAccessible(true);
        arrived.invoke(swipe.getChildAt(1));
    }

    /** Long-presses the student tile at this position, as the grid reports it. */
    static void press(TutorHost host, int position)
    {
        GridView grid = host.top().findViewById(R.id.gridView);
        // The listener is called directly instead of through touch events; the call throws if the
        // grid has no long-click listener.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        host.pump();
    }
}
