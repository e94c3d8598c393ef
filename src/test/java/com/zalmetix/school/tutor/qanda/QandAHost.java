/*
 * A TutorHost subclass for the Q&A tests in which every pump runs twice. It adds a way into the
 * Q&A screen, tapping by shown text, letting time pass, and closing dialogs. Each action works on
 * top() and ends with pump(), returning the activity then on top.
 */
package com.zalmetix.school.tutor.qanda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.school.tutor.R;
import com.zalmetix.school.tutor.TutorHost;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** TutorHost with the Q&A screen's ways in: the menu, labelled views, time passing, the colour dialog. */
class QandAHost extends TutorHost
{
    /** Pumps twice: a layout asked for in the last turn comes with the next frame. */
    @Override
    public Activity pump()
    {
        super.pump();
        return super.pump();
    }

    /** Signs in with these students connected and opens menu item 2, the Q&A screen. */
    Activity openQandA(String... students)
    {
        signIn(students);
        // Menu entry tag 2, the same entry MainScreen.menu would open.
        top().findViewById(R.id.leftMenu).findViewWithTag(2).performClick();
        return pump();
    }

    /** Clicks the shown view with this text, or the clickable view holding it. */
    Activity tap(String text)
    {
        // The search covers the top activity's whole window, starting from its decor view.
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null)
        {
            // The message lists what was visible, so a failing test shows the screen.
            throw new IllegalStateException("No " + text + " in " + visibleTexts(top()));
        }
        // Unlike MainScreen.labelled, this climbs by isClickable, not by having a click listener.
        while (!view.isClickable())
        {
            view = (View) view.getParent();
        }
        view.performClick();
        return pump();
    }

    static View find(View view, String text)
    {
        // isShown is false if the view or any ancestor is not visible, so hidden texts are
        // skipped.
        if (!view.isShown())
        {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Lets this much time pass on the main thread in short steps, as the app's timers post. */
    Activity waitMs(int ms)
    {
        // Integer division drops any remainder under 50 ms; for example, waitMs(10100) runs 202
        // steps covering all 10100 ms.
        for (int i = 0; i < ms / 50; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // With the double pump this settles four passes after the wait.
        pump();
        return pump();
    }

    /** Starts a question of this type (its radio button id) from the action bar: the first step done. */
    void askType(int type)
    {
        tap("Ask Question");
        click(type);
        click(R.id.ask);
    }

    /** Closes the dialog on top with this view (0: Back) and hands its result to the activity below. */
    Activity closeDialog(int id)
    {
        Activity dialog = top();
        // An id of 0 means a Back press instead of a click.
        if (id == 0)
        {
            dialog.onBackPressed();
        }
        else
        {
            dialog.findViewById(id).performClick();
        }
        ShadowActivity result = shadowOf(dialog);
        pump();
        // The result goes to whichever activity is on top once the dialog has closed.
        shadowOf(top()).receiveResult(dialog.getIntent(), result.getResultCode(), result.getResultIntent());
        return pump();
    }
}
