/*
 * Plays the Android system's part for the app's Robolectric tests. It keeps its own stack of
 * activity controllers, top last, and the controller of the running NativeService. pump runs the
 * main looper, then handles whatever the app asked for meanwhile: stopping the service, starting
 * it, starting an activity, removing finished ones. It repeats until a pass changes nothing. The
 * click, type, back and other actions each do one step on the top activity and then pump, so each
 * returns with the app settled. close must run after every test so the next starts clean.
 */
package com.zalmetix.school.tutor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.school.tutor.service.NativeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the app under Robolectric: starts the launcher activity, and delivers the
 * activities and services that the app starts and stops, until nothing more happens.
 */
public class TutorHost
{
    /**
     * The app's activity and service starts go through this application, and its shadow records
     * the intents that pump picks up.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * The activity stack, bottom first. The last entry is the top activity and the only one
     * resumed.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Null while no service runs. pump keeps at most one NativeService at a time.
     */
    private ServiceController<NativeService> mService;

    public TutorHost()
    {
        // The service of the test before would otherwise outlive it: this one starts a new process.
        endLeftovers();
        // Frames come only as the clock moves, so the app's endless pulse animations end each pump.
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the app as the launcher does and returns the activity it settles on. */
    public Activity launch()
    {
        // This is the intent the launcher would use. FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from an application context.
        Intent intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        mApplication.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return pump();
    }

    /** Delivers what the app asked of Android until nothing is left; returns the top activity. */
    public Activity pump()
    {
        ShadowApplication app = shadowOf(mApplication);
        // At most 100 passes, so an app that keeps starting things cannot hang the test. Each pass
        // first lets 20 ms of main-looper time run, so posted and delayed work can make new
        // requests.
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = false;
            // Either the service stopping itself or a stop request counts. The stop is handled
            // before any start, so a service stopped and started in one pass is destroyed before
            // the new one is built.
            if (mService != null && (shadowOf(mService.get()).isStoppedBySelf() || app.getNextStoppedService() != null))
            {
                ServiceController<NativeService> stopped = mService;
                mService = null;
                stopped.destroy();
                busy = true;
            }
            Intent service = app.getNextStartedService();
            // Only a start made while no service runs builds one, and startCommand(0, 1) delivers
            // it as start id 1. A start intent that arrives while a service runs is still taken
            // off the queue.
            if (service != null && mService == null)
            {
                mService = Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
                busy = true;
            }
            // The application and each activity shadow keep separate start queues, so all are
            // checked. Only one activity start is handled per pass, and the rest wait for later
            // passes.
            Intent next = app.getNextStartedActivity();
            if (next == null)
            {
                for (ActivityController<? extends Activity> controller : mActivities)
                {
                    next = shadowOf(controller.get()).getNextStartedActivity();
                    if (next != null)
                    {
                        break;
                    }
                }
            }
            if (next != null)
            {
                start(next);
                busy = true;
            }
            // The stack is walked from the top down so that removals do not shift indexes still to
            // be visited. A finished top activity is paused and stopped, and the one below is
            // restarted and resumed, before the finished one is destroyed. A finished activity
            // lower down is only destroyed.
            for (int j = mActivities.size() - 1; j >= 0; j--)
            {
                if (mActivities.get(j).get().isFinishing())
                {
                    boolean wasTop = j == mActivities.size() - 1;
                    ActivityController<? extends Activity> finished = mActivities.remove(j);
                    if (wasTop)
                    {
                        finished.pause().stop();
                        if (!mActivities.isEmpty())
                        {
                            mActivities.get(mActivities.size() - 1).restart().resume();
                        }
                    }
                    finished.destroy();
                    busy = true;
                }
            }
            // A pass that handled nothing means the app has settled.
            if (!busy)
            {
                break;
            }
        }
        return top();
    }

    private void start(Intent intent)
    {
        try
        {
            // An implicit intent has no component, so the package manager resolves it to the
            // activity class to build.
            ComponentName component = intent.getComponent();
            if (component == null)
            {
                component = intent.resolveActivity(mApplication.getPackageManager());
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!mActivities.isEmpty())
            {
                // The current top is paused and stopped before the new activity is built. setup
                // then creates, starts and resumes the new one, so only it ends up resumed.
                mActivities.get(mActivities.size() - 1).pause().stop();
            }
            mActivities.add(Robolectric.buildActivity(cls, intent).setup());
        }
        catch (ClassNotFoundException e)
        {
            // An intent naming a class that cannot be loaded fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view with this id on the top activity, then delivers what follows. */
    public Activity click(int id)
    {
        View view = top().findViewById(id);
        if (view == null)
        {
            // The message gives the id's resource name, so a failing test shows which view was
            // missing.
            throw new IllegalStateException("No view " + top().getResources().getResourceEntryName(id));
        }
        view.performClick();
        return pump();
    }

    /** Types into the text field (or the TextInputLayout's field) with this id on the top activity. */
    public void type(int id, String text)
    {
        View view = top().findViewById(id);
        // When the id belongs to a TextInputLayout, the text goes to its inner EditText.
        TextView field = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view;
        field.setText(text);
        pump();
    }

    /**
     * Launches the app, adds a room, signs in to it with these students connected, enters a tutor
     * name and resumes the room: returns the main screen.
     */
    public Activity signIn(String... students)
    {
        launch();
        click(R.id.addRoom);
        click(R.id.signInContainer);
        // Each click pumps, so the screen has changed before the next id is looked up. The
        // students connect through CoreMod before the tutor name is typed and the room resumed.
        for (String student : students)
        {
            CoreMod.studentConnect(student);
        }
        type(R.id.tutorName, "Ms Tutor");
        return click(R.id.resumeRoom);
    }

    /** Presses Back on the top activity, then delivers what follows. */
    public Activity back()
    {
        // onBackPressed is called directly, and pump then handles any finish it caused.
        top().onBackPressed();
        return pump();
    }

    /** The activity on top, or null when none is left. */
    public Activity top()
    {
        if (mActivities.isEmpty())
        {
            return null;
        }
        return mActivities.get(mActivities.size() - 1).get();
    }

    /**
     * Gives the running NativeService, or null between a stop and the next start.
     */
    public Service service()
    {
        return mService == null ? null : mService.get();
    }

    /** The texts of the visible text views of an activity, in layout order. */
    public static List<String> visibleTexts(Activity activity)
    {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts)
    {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is collected.
        // Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
            {
                texts.add(text.toString());
            }
        }
        // Children are visited in index order, which gives the layout order.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Taps the view showing this text on the top activity (or the clickable view holding it, such as
     * an action bar icon), then delivers what follows. A disabled view ignores the tap, as on a device.
     */
    public Activity clickText(String text)
    {
        View view = findText(top().getWindow().getDecorView(), text);
        if (view == null)
        {
            throw new IllegalStateException("No view shows " + text);
        }
        // Climbs from the text to the nearest ancestor with a click listener, for labels inside
        // clickable containers. If none has a listener, the climb stops at the root view and
        // clicks that.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
        {
            view = (View) view.getParent();
        }
        // A disabled view is not clicked, but pump still runs so the test gets the settled screen.
        if (view.isEnabled())
        {
            view.performClick();
        }
        return pump();
    }

    /** The first visible text view under this view that shows this text, or null. */
    public static View findText(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // The text must match exactly. The depth-first search returns the first match in layout
        // order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view with this id on the top activity, which was started for a result and finishes;
     * the activity below gets the result after it restarts and before it resumes, as on a device.
     */
    public Activity clickForResult(int id)
    {
        // The dialog leaves the stack before the click, so the caller is the top when the result
        // arrives. The click makes the dialog set its result, which its shadow then holds.
        ActivityController<? extends Activity> dialog = mActivities.remove(mActivities.size() - 1);
        dialog.get().findViewById(id).performClick();
        org.robolectric.shadows.ShadowActivity result = shadowOf(dialog.get());
        dialog.pause().stop();
        ActivityController<? extends Activity> caller = mActivities.get(mActivities.size() - 1);
        caller.restart();
        // The dialog's own starting intent is passed so the shadow can find the request code it
        // was started with.
        shadowOf(caller.get()).receiveResult(dialog.get().getIntent(), result.getResultCode(),
                                             result.getResultIntent());
        caller.resume();
        // The dialog is destroyed only after the caller has resumed.
        dialog.destroy();
        return pump();
    }

    /**
     * Delivers what follows over a few frames: what the app posts while a layout is pending runs only
     * once a frame has come, as after a report from the engine.
     */
    public Activity settle()
    {
        // Three pumps, each letting at least 20 ms pass, so work posted during one pump's layout
        // runs in a later pump.
        pump();
        pump();
        return pump();
    }

    /** Clicks the view with this id and returns the intent it sends to another app, which is not started. */
    public Intent clickForIntent(int id)
    {
        // The intent is only read and never started, so the other app's activity is never built.
        // Up to 250 tries, each with a real 20 ms rest, give a worker thread about 5 s to send it
        // before the method returns null.
        top().findViewById(id).performClick();
        ShadowApplication app = shadowOf(mApplication);
        for (int i = 0; i < 250; i++)
        {
            // idle runs only what is due now and does not move the clock.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedActivity();
            if (intent != null)
            {
                return intent;
            }
            rest();
        }
        return null;
    }

    /** Delivers what the app asks until the condition holds, waiting up to 5 s for the app's worker threads. */
    public Activity await(java.util.function.BooleanSupplier condition)
    {
        // The condition is checked before each round, so a condition already true costs one pump.
        // Otherwise up to 250 rounds of pump and a 20 ms rest run. A time-out is not reported: the
        // last pump still returns the top activity, and the caller must check the condition
        // itself.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
        {
            pump();
            rest();
        }
        return pump();
    }

    /**
     * Ends the run as the process going would: the activities and the service are destroyed, so the
     * next test starts the service, and with it a fresh engine store, again; FileProvider forgets
     * the roots it found in this test's folders.
     */
    public void close()
    {
        try
        {
            // FileProvider keeps the roots it found in a static map that would otherwise outlive
            // this test's folders. The map is reached by reflection on the sCache field, so if the
            // field is not found the test fails here with IllegalStateException.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        if (!mActivities.isEmpty())
        {
            // Only the top activity is running, so only it is paused and stopped. All activities
            // are then destroyed from the top down.
            mActivities.get(mActivities.size() - 1).pause().stop();
        }
        for (int j = mActivities.size() - 1; j >= 0; j--)
        {
            mActivities.remove(j).destroy();
        }
        if (mService != null)
        {
            mService.destroy();
            mService = null;
        }
        // Idling runs whatever the destroy calls posted, so none of it runs in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a service (and its engine) that an earlier test left running, as a new process has none. */
    public static void endLeftovers()
    {
        // No controller exists for a leftover service, so onDestroy is called on the instance
        // directly. The looper then runs what that posted.
        if (NativeService.isServiceStarted())
        {
            try
            {
                NativeService.getInstance().onDestroy();
            }
            catch (NativeService.ServiceMissingException e)
            {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A real pause, for the app's worker threads (Robolectric's SystemClock.sleep only moves the clock). */
    private static void rest()
    {
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Clicks the action bar icon with this label on the top activity, then delivers what follows. */
    public Activity clickIcon(String label)
    {
        return clickLabel(R.id.actionBarContainer, label);
    }

    /** The action bar icon with this label on the top activity. */
    public View icon(String label)
    {
        return labelled(R.id.actionBarContainer, label);
    }

    /**
     * Clicks the innermost clickable view that shows this label inside the view with this id on
     * the top activity, then delivers what follows.
     */
    public Activity clickLabel(int within, String label)
    {
        // labelled throws when nothing matches. The click goes to the innermost match, since
        // children are searched before the view itself.
        labelled(within, label).performClick();
        return pump();
    }

    private View labelled(int within, String label)
    {
        View view = labelled(top().findViewById(within), label);
        if (view == null)
        {
            throw new IllegalStateException("Nothing labelled " + label);
        }
        return view;
    }

    /** Lets this much time pass, frame by frame, so delayed posts run; then delivers what follows. */
    public Activity pass(long millis)
    {
        // Time moves in 20 ms steps, so it is rounded up: 50 ms runs three steps, 60 ms in all.
        for (long passed = 0; passed < millis; passed += 20)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return pump();
    }

    private static View labelled(View view, String label)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // Children come first, so a clickable row that holds a clickable icon gives the icon.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = labelled(group.getChildAt(i), label);
                if (found != null)
                {
                    return found;
                }
            }
        }
        // A view matches when it has a click listener and the visible texts of it and its
        // descendants include the label exactly.
        return view.hasOnClickListeners() && visibleTexts(view).contains(label) ? view : null;
    }

    /** The texts of the visible text views in a view, in layout order. */
    public static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }
}
