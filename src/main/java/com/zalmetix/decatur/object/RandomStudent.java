/*
 * Runs one random pick at a time over static state: startRandomStudents collects the session
 * tokens of a group's connected clients and, if there are any, starts a chain of delayed runnables
 * on the main looper. Each run highlights a random candidate through sCandidate and
 * onRandomStudentChanged, then posts the next run. After CANDIDATE_STEPS highlights, the last run
 * stores the pick in sTarget, clears sInProgress and calls onRandomStudentFinished. getCandidate
 * and getTarget let package code read that state while the listener is being called.
 */
package com.zalmetix.decatur.object;

import android.os.Handler;
import android.os.Looper;

import com.zalmetix.decatur.CoreInterfaceable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Picks one of a group's connected students at random. A few candidates are highlighted in turn
 * before the pick; the listener hears each step on the main thread.
 */
public class RandomStudent
{
    /**
     * Number of highlights before the pick; with a STEP_DELAY of 250 ms the pick lands nine runs,
     * about 2250 ms, after the start.
     */
    private static final int  CANDIDATE_STEPS = 8;
    private static final long STEP_DELAY      = 250;

    private static final Random  sRandom  = new Random();
    private static RandomStudentListenable sListener;
    /** Session tokens of the highlighted candidate and of the pick, -1 for none. */
    private static volatile int     sCandidate  = -1;
    private static volatile int     sTarget     = -1;
    private static volatile boolean sInProgress = false;

    /**
     * Start a pick among the connected students of a group. Ignored while a pick runs or when
     * nobody is connected.
     *
     * @param pGroupToken A group, or -2 for all students.
     */
    public static void startRandomStudents(CoreInterfaceable pCoreInterfaceable, int pGroupToken)
    {
        if (sInProgress)
        {
            return;
        }

        List<Integer> stSessions = new ArrayList<>();
        for (int aClient : new CoreGroup(pCoreInterfaceable, pGroupToken).getClientTokenListDuplicate())
        {
            ClientSession stSession = new Client(pCoreInterfaceable, aClient).getSession();
            // Clients without a session, or whose session is not connected, are left out.
            if (stSession != null && stSession.isSessionConnected())
            {
                stSessions.add(stSession.getToken());
            }
        }
        // With nobody connected no run is posted, so sInProgress stays false and the listener
        // hears nothing.
        if (stSessions.isEmpty())
        {
            return;
        }

        // Clears a pick left from an earlier run, which stays set when no listener was there to
        // hear it.
        sTarget = -1;
        sInProgress = true;
        step(new Handler(Looper.getMainLooper()), stSessions, CANDIDATE_STEPS);
    }

    /** Highlight another candidate, or make the pick when no steps are left. */
    private static void step(final Handler pHandler, final List<Integer> pSessions, final int pStepsLeft)
    {
        // This is not recursion on the stack: each run posts the next one, so the main thread is
        // free between highlights.
        pHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Each draw is uniform and independent, so the same student may be highlighted
                // twice and the final pick need not be the last candidate; the list is never empty
                // here, because startRandomStudents returns on an empty one.
                int stPick = pSessions.get(sRandom.nextInt(pSessions.size()));
                RandomStudentListenable stListener = sListener;
                if (pStepsLeft > 0)
                {
                    sCandidate = stPick;
                    if (stListener != null)
                    {
                        stListener.onRandomStudentChanged();
                    }
                    step(pHandler, pSessions, pStepsLeft - 1);
                }
                else
                {
                    sCandidate = -1;
                    sTarget = stPick;
                    // Cleared before the listener runs, so isRandomSelectInProgress already
                    // reports false inside onRandomStudentFinished.
                    sInProgress = false;
                    if (stListener != null)
                    {
                        stListener.onRandomStudentFinished();
                        // The pick is selected now; from here the tutor's taps decide.
                        sTarget = -1;
                    }
                }
            }
        }, STEP_DELAY);
    }

    /** There is one listener; null clears it. */
    public static void addRandomStudentListener(RandomStudentListenable pListener)
    {
        sListener = pListener;
    }

    public static void removeRandomStudentListener()
    {
        sListener = null;
    }

    public static boolean isRandomSelectInProgress()
    {
        return sInProgress;
    }

    static int getCandidate()
    {
        return sCandidate;
    }

    static int getTarget()
    {
        return sTarget;
    }

    public static class RandomStudentListenable
    {
        /** Another candidate is highlighted. */
        public void onRandomStudentChanged()
        {
        }

        /** The pick is made. */
        public void onRandomStudentFinished()
        {
        }
    }
}
