/*
 * Runs a Q&A on top of a Core Q&A object. The constructor creates the object with its participant
 * and team lists, the setters write tags on it, and startQuestion, nextRound and endQandA move the
 * status between none, mode, question and over. Timing runs on the main looper: mTick counts
 * thinking time and then answer time, and mPick cycles pot-luck candidates; stopTimers drops both
 * before state changes so no old callback fires into a new question. Answers arrive through
 * onResponse, which records their order, marks typed answers and closes answers once everyone has
 * answered. Listeners are static and shared by every session.
 */
package com.zalmetix.decatur.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The Q&A session: questions put to the students, round by round.
 * <p>The Core carries each question to the students and reports each answer (CN 61, the
 * {@link QandAParticipant} as extra). Timing, answer order, marking, rewards, bouncing, teams and
 * pot-luck picks are worked out here. Settings are tags of the Core Q&A object.
 */
public class QandASession extends CoreInterfaceObject
{
    /** No Q&A; Q&A mode between questions; a question running; a question over. */
    private static final int STATUS_NONE     = 0;
    /**
     * startQuestion moves NONE or MODE to QUESTION; closeAnswers or the finished pick moves
     * QUESTION to OVER; nextRound moves to MODE, or straight to QUESTION for pot luck; endQandA
     * returns to NONE. Availability checks use >= STATUS_QUESTION, so OVER must stay above
     * QUESTION.
     */
    private static final int STATUS_MODE     = 1;
    private static final int STATUS_QUESTION = 2;
    private static final int STATUS_OVER     = 3;

    /**
     * PHASE_ANSWERING also holds when there is no answer limit and no tick is queued, which is why
     * isDuringAnswerTime also checks mAnswerLimit.
     */
    private static final int PHASE_NONE      = 0;
    private static final int PHASE_THINKING  = 1;
    private static final int PHASE_ANSWERING = 2;
    private static final int PHASE_PICKING   = 3;

    /**
     * All delays are in ms. The tick reports every 100 ms. Pot luck shows a new candidate every
     * 250 ms and picks on its eighth run, so a pick lands about 8 times 250 = 2000 ms after
     * startPick.
     */
    private static final int TICK        = 100;
    private static final int PICK_STEP   = 250;
    private static final int PICK_STEPS  = 8;

    /**
     * Static, so every QandASession, and the listeners added through any of them, share this one
     * list; recycle clears it for all of them.
     */
    private static List<QandASessionListener> sListeners = Collections.synchronizedList(new ArrayList<QandASessionListener>());

    /**
     * Posts to the main looper, so mTick and mPick always run on the main thread, one at a time.
     */
    private final Handler       mHandler    = new Handler(Looper.getMainLooper());
    private final Random        mRandom     = new Random();
    /** Participants in the order they answered this round. */
    private final List<Integer> mResponders = new ArrayList<>();
    /** The Q&A's participants (Core list 10) and teams (list 11). */
    private CoreList            mStudents;
    private CoreList            mTeams;
    private int                 mStatus     = STATUS_NONE;
    /**
     * Set to 1 by the first question after Q&A mode starts, raised by each new round, and 0 after
     * endQandA.
     */
    private int                 mRound;
    private int                 mPhase      = PHASE_NONE;
    /**
     * Uptime in ms when the current phase began. Elapsed time is measured from it, not counted in
     * ticks, so late ticks don't make the clock drift.
     */
    private long                mPhaseStart;
    /** Thinking and answer time of the running question in ms, 0 for none. */
    private int                 mThinkingLimit;
    private int                 mAnswerLimit;
    /** Answer position of the student the question is with (first to answer). */
    private int                 mCurrent;
    /**
     * Bounces made this round, manual or automatic. mark() compares it with
     * getMaximumBounceCount() before an automatic bounce, and clearRound sets it back to 0.
     */
    private int                 mBounces;
    /**
     * Counts the runs of mPick since startPick set it to 0.
     */
    private int                 mPickStep;
    /** Session of the pot-luck candidate shown now, -1 for none. */
    private int                 mCandidate  = -1;

    /**
     * Only notification 61, a student's answer, is acted on, and its last argument is the
     * QandAParticipant token. Every notification is logged.
     */
    private Notifiable mNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pContext, int pParticipant)
        {
            Log.logNotification("QandASession", pNotification, pError, pContext, pParticipant);
            if (pNotification == 61)
            {
                try
                {
                    onResponse(pParticipant);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    // The callback cannot throw, so a missing Core is logged and that answer is
                    // dropped.
                    Log.e(pCoreMissingException);
                }
            }
        }
    };

    /** Counts thinking time up, then answer time down. */
    private Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            // Elapsed time is taken fresh from the uptime clock on each run, e.g. a phase started
            // at 5000 and a run at 8120 gives 3120 ms.
            int stElapsed = (int) (SystemClock.uptimeMillis() - mPhaseStart);
            try
            {
                if (mPhase == PHASE_THINKING)
                {
                    // Once thinking time is used up, openAnswers starts the answer phase and, when
                    // there is an answer limit, posts mTick itself. The return below keeps this
                    // run from queuing a second copy.
                    if (stElapsed >= mThinkingLimit)
                    {
                        openAnswers();
                        for (QandASessionListener aListener : getListeners())
                        {
                            aListener.onThinkingTimeFinished();
                        }
                        // Next round becomes available here, since isNextRoundAvailable withholds
                        // it during thinking time.
                        fireAvailability();
                        return;
                    }
                    for (QandASessionListener aListener : getListeners())
                    {
                        aListener.onThinkingTimeTick(stElapsed);
                    }
                }
                else if (mPhase == PHASE_ANSWERING)
                {
                    // With a 30 s limit (30000 ms), a run at 12300 ms reports 17700 ms left. At
                    // 30000 ms or more answers close and no further run is queued.
                    if (stElapsed >= mAnswerLimit)
                    {
                        closeAnswers();
                        return;
                    }
                    for (QandASessionListener aListener : getListeners())
                    {
                        aListener.onAnswerTimeTick(mAnswerLimit - stElapsed);
                    }
                }
                // Queues the next run 100 ms on; stopTimers removes it to end the chain.
                mHandler.postDelayed(this, TICK);
            }
            catch (CoreMissingException pCoreMissingException)
            {
                // On a missing Core nothing is reposted, so the chain stops here.
                Log.e(pCoreMissingException);
            }
        }
    };

    /** Shows pot-luck candidates one after another, then picks. */
    private Runnable mPick = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                CoreMod stCore = getCoreMod();
                // The candidate shown in the last run loses its highlight (session tag 333) before
                // another is drawn, so at most one candidate is highlighted at a time.
                if (mCandidate != -1)
                {
                    stCore.setTaggedBool(mCandidate, 333, false);
                    mCandidate = -1;
                }
                // Candidates are read again on each run, so a student excluded in the meantime
                // (tag 332) drops out.
                List<Integer> stCandidates = getTakingPart(false);
                // mPickStep counts 1 to 7 on the runs that show a candidate and reaches 8 on the
                // run that picks. With no candidates the pick happens at once and picks nobody.
                if (++mPickStep < PICK_STEPS && !stCandidates.isEmpty())
                {
                    // Candidates are drawn with replacement, so the same student can be shown
                    // twice in a row.
                    mCandidate = getSession(stCandidates.get(mRandom.nextInt(stCandidates.size())));
                    stCore.setTaggedBool(mCandidate, 333, true);
                    for (QandASessionListener aListener : getListeners())
                    {
                        aListener.onRandomStudentChanged(false);
                    }
                    mHandler.postDelayed(this, PICK_STEP);
                    return;
                }

                // Shuffling and then taking the first n picks n different students. n is the pick
                // count (tag 365, default 1), capped by the number of candidates, e.g. 3 wanted
                // from 2 candidates picks 2.
                Collections.shuffle(stCandidates, mRandom);
                boolean stOnce = getBool(366, false);
                for (int aParticipant : stCandidates.subList(0, Math.min(getInt(365, 1), stCandidates.size())))
                {
                    int stSession = getSession(aParticipant);
                    // The session is flagged as picked (tag 331) and then updated through the
                    // Core.
                    stCore.setTaggedBool(stSession, 331, true);
                    stCore.update(stSession, 67);
                    // Picked once, never again.
                    stCore.setTaggedBool(aParticipant, 332, stOnce);
                }
                // The pick ends the question: status becomes OVER with no phase, which makes next
                // round available.
                mPhase = PHASE_NONE;
                mStatus = STATUS_OVER;
                for (QandASessionListener aListener : getListeners())
                {
                    aListener.onRandomStudentChanged(true);
                }
                fireAvailability();
            }
            catch (CoreMissingException pCoreMissingException)
            {
                Log.e(pCoreMissingException);
            }
        }
    };

    /**
     * The Q&A object is created first because openList needs mToken to open the participant and
     * team lists under it.
     */
    public QandASession(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        mToken = getCoreMod().createQandA(getUserID(), "", mNotifiable);
        mStudents = openList(10);
        mTeams = openList(11);
    }

    /**
     * The CoreList is built before the Core list so its mDefaultNotifiable can be passed to
     * createList. destroy() releases both lists opened this way.
     */
    private CoreList openList(int pType) throws CoreMissingException
    {
        CoreList stList = new CoreList(this);
        stList.mToken = getCoreMod().createList(mToken, pType, "", stList.mDefaultNotifiable);
        return stList;
    }

    /** Drops the listeners of every Q&A session. */
    public static void recycle()
    {
        // Affects the listeners of every session, because the list is static. Queued timers and
        // Core state are left as they are.
        sListeners.clear();
    }

    /** Ends a running Q&A and closes the Core Q&A object. */
    @Override
    public void destroy()
    {
        try
        {
            // A running Q&A is ended first, so Core mode stops and listeners get onEndQandA. Then
            // the lists are destroyed, and last the Q&A object they belong to is closed. A
            // CoreMissingException stops the remaining steps and is only logged.
            if (mStatus != STATUS_NONE)
            {
                endQandA();
            }
            mStudents.destroy();
            mTeams.destroy();
            getCoreMod().closeQandA(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Duplicate listeners are ignored. */
    public void addListener(QandASessionListener pListener)
    {
        // Synchronized so the contains check and the add act as one step against adds from other
        // threads.
        synchronized (sListeners)
        {
            if (!sListeners.contains(pListener))
            {
                sListeners.add(pListener);
            }
        }
    }

    public void removeListener(QandASessionListener pListener)
    {
        sListeners.remove(pListener);
    }

    /** A copy, so listeners may remove themselves while being told. */
    private static QandASessionListener[] getListeners()
    {
        return sListeners.toArray(new QandASessionListener[0]);
    }

    /** 0 no Q&A, 1 Q&A between questions, 2 a question running, 3 the question over. */
    public int getQandAStatus()
    {
        return mStatus;
    }

    public int getRoundNumber() throws CoreMissingException
    {
        return mRound;
    }

    /** The teams, or null when there are none. The same list every time. */
    public CoreList getTeamList()
    {
        // Callers test for null rather than for an empty list.
        return mTeams.getCount() == 0 ? null : mTeams;
    }

    // ------------------------------------------------------------------------------------------
    // The next question, set up by the question steps.

    /** 0 first to answer, 1 enter an answer, 2 pot luck, 3 and 4 the team kinds of 0 and 1. */
    public void setQuestionType(int pType) throws CoreMissingException
    {
        // The type is read again by startQuestion, nextRound, onResponse and isBounceAvailable, so
        // a change takes effect on the next of those calls.
        setInt(335, pType);
    }

    public int getQuestionType() throws CoreMissingException
    {
        return getInt(335, 0);
    }

    /** @param pSeconds 0 for no thinking time. */
    public void setThinkingTime(int pSeconds) throws CoreMissingException
    {
        // Both the enable flag (340) and the seconds (341) are written. The getter reads the
        // seconds only while the flag is on, so 0 always reads back as no thinking time.
        setBool(340, pSeconds > 0);
        setInt(341, pSeconds);
    }

    /** Thinking time in seconds, 0 for none. */
    public int getThinkingTimeLimit() throws CoreMissingException
    {
        return getBool(340, false) ? getInt(341, 0) : 0;
    }

    /** @param pSeconds 0 for no limit. */
    public void setAnswerTimeLimit(int pSeconds) throws CoreMissingException
    {
        setBool(342, pSeconds > 0);
        setInt(343, pSeconds);
    }

    /** Answer time in seconds, 0 for no limit. */
    public int getAnswerTimeLimit() throws CoreMissingException
    {
        return getBool(342, false) ? getInt(343, 0) : 0;
    }

    /** @param pCount Automatic bounces after a wrong answer (first to answer), 0 for none. */
    public void setMaximumBounceCount(int pCount) throws CoreMissingException
    {
        // Uses the same flag-and-value pair as the time limits. startQandAMode receives this count
        // when Q&A mode starts, and mark() checks it before each automatic bounce.
        setBool(363, pCount > 0);
        setInt(364, pCount);
    }

    public int getMaximumBounceCount() throws CoreMissingException
    {
        return getBool(363, false) ? getInt(364, 0) : 0;
    }

    /** The correct answer of an enter-an-answer question. */
    public void setAnswer(String pAnswer) throws CoreMissingException
    {
        // onResponse compares answers with this ignoring case and spaces at either end.
        getCoreMod().setTaggedString(mToken, 327, pAnswer);
    }

    /** How many students pot luck picks. */
    public void setRandomSelectCount(int pCount) throws CoreMissingException
    {
        // Read only when the pick is made, so it can still change while candidates are being
        // shown.
        setInt(365, pCount);
    }

    /** Does pot luck pick each student only once? */
    public void setOnlySelectOnce(boolean pOnce) throws CoreMissingException
    {
        setBool(366, pOnce);
    }

    /**
     * Make these students, as far as they are connected, the ones taking part.
     *
     * @param pClientTokens Client tokens; null for none, then the next question goes to everyone.
     */
    public void setEnrolledStudents(int[] pClientTokens) throws CoreMissingException
    {
        // Enrolment is reset first, so students left out of pClientTokens stop taking part. A null
        // or empty array leaves nobody enrolled, and startQuestion then enrols every connected
        // student.
        getCoreMod().resetEnrolledStudentsForQandA(mToken);
        List<Integer> stNodes = new ArrayList<>();
        if (pClientTokens != null)
        {
            for (int aNode : pClientTokens)
            {
                stNodes.add(aNode);
            }
        }
        // Clients without a connected session are dropped before enrolling.
        for (int aNode : getConnected(stNodes))
        {
            enrol(aNode);
        }
    }

    /**
     * Replace the teams. Team i is pNames[i] in colour pColours[i].
     *
     * @param pMode 0: the students taking part (with none, every connected student) are dealt out
     *              at random; 1: each team takes the connected members of the room's group of its
     *              name. Everyone on a team takes part.
     */
    public void createTeams(String[] pNames, int[] pColours, int pMode) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // Old teams go first, and every participant's team tag (320) is cleared with them.
        removeTeams();
        setInt(388, pMode);

        List<List<Integer>> stMembers = new ArrayList<>();
        if (pMode == 1)
        {
            // This groups list is opened for this call only and destroyed after the loop.
            GroupList stGroups = GroupList.getGroupListFromRoom(this, NativeService.getRoom().getToken());
            for (String aName : pNames)
            {
                List<Integer> stTeam = new ArrayList<>();
                // Every group is scanned, so when several groups share a name the last one wins. A
                // name with no matching group gives an empty team.
                for (int aIndex = 0; aIndex < stGroups.getCount(); ++aIndex)
                {
                    CoreGroup stGroup = new CoreGroup(this, stGroups.getTokenAtIndex(aIndex));
                    if (stGroup.getName().equals(aName))
                    {
                        stTeam = getConnected(stGroup.getClientTokenListDuplicate());
                    }
                }
                stMembers.add(stTeam);
            }
            stGroups.destroy();
        }
        else
        {
            List<Integer> stStudents = new ArrayList<>();
            // Mode 0 turns participants into client tokens through their sessions. When nobody
            // takes part, it falls back to every connected client of the all-group.
            for (int aParticipant : getTakingPart(false))
            {
                stStudents.add(stCore.getNodeForSession(getSession(aParticipant)));
            }
            if (stStudents.isEmpty())
            {
                stStudents = getConnected(CoreGroup.getAllGroup(this).getClientTokenListDuplicate());
            }
            Collections.shuffle(stStudents, mRandom);
            for (int aTeam = 0; aTeam < pNames.length; ++aTeam)
            {
                stMembers.add(new ArrayList<Integer>());
            }
            // Students are dealt out in turn after the shuffle. For example, 7 students over 3
            // teams gives team 0 the 1st, 4th and 7th, and teams 1 and 2 two students each. The
            // pNames.length > 0 test keeps the modulo from dividing by zero when no names are
            // given.
            for (int aIndex = 0; pNames.length > 0 && aIndex < stStudents.size(); ++aIndex)
            {
                stMembers.get(aIndex % pNames.length).add(stStudents.get(aIndex));
            }
        }

        // Members were gathered above, from the current participants in mode 0. Only now is
        // enrolment reset, so the team members become the participants.
        stCore.resetEnrolledStudentsForQandA(mToken);
        for (int aTeam = 0; aTeam < pNames.length; ++aTeam)
        {
            // Each team is a group under the Q&A object, coloured by tag 328. pColours needs at
            // least as many entries as pNames.
            CoreGroup stTeam = CoreGroup.addGroup(this, mToken, pNames[aTeam]);
            stCore.setTaggedInt(stTeam.getToken(), 328, pColours[aTeam]);
            stTeam.setClients(stMembers.get(aTeam));
            for (int aNode : stMembers.get(aTeam))
            {
                // enrol returns the member's participant, whose tag 320 is set to the team token;
                // mark() reads that tag to score the team.
                stCore.setTaggedInt(enrol(aNode), 320, stTeam.getToken());
            }
        }
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onTeamChanged();
        }
    }

    /**
     * Ask the question set up. Starts Q&A mode when none runs; a question asked again without
     * nextRound() starts a new round. With nobody taking part, every connected student does.
     */
    public void startQuestion() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // Queued ticks and picks of the previous question are dropped first, so none of them fires
        // into this one.
        stopTimers();
        // NONE starts Q&A mode at round 1. MODE comes after nextRound(), which has already
        // advanced the round. QUESTION or OVER means the question is asked again, so the Core
        // moves to the next round here.
        if (mStatus == STATUS_NONE)
        {
            stCore.startQandAMode(mToken, getMaximumBounceCount());
            mRound = 1;
        }
        else if (mStatus != STATUS_MODE)
        {
            stCore.nextRound(mToken);
            ++mRound;
        }

        int stType = getQuestionType();
        // Only the team types 3 and 4 keep their teams; any other type removes them.
        if (stType != 3 && stType != 4)
        {
            removeTeams();
        }
        // Enrolling the fallback students before clearRound means their tags are reset along with
        // everyone else's.
        if (mStudents.getCount() == 0)
        {
            for (int aNode : getConnected(CoreGroup.getAllGroup(this).getClientTokenListDuplicate()))
            {
                enrol(aNode);
            }
        }
        clearRound();
        mStatus = STATUS_QUESTION;

        // Pot luck skips the thinking and answer timers and runs the pick, which ends the question
        // by itself.
        if (stType == 2)
        {
            startPick();
        }
        else
        {
            // Seconds become ms, e.g. 10 s of thinking time gives 10000. Without thinking time,
            // answers open at once.
            mThinkingLimit = getThinkingTimeLimit() * 1000;
            mAnswerLimit = getAnswerTimeLimit() * 1000;
            if (mThinkingLimit > 0)
            {
                mPhase = PHASE_THINKING;
                mPhaseStart = SystemClock.uptimeMillis();
                mHandler.postDelayed(mTick, TICK);
            }
            else
            {
                openAnswers();
            }
        }
        // During thinking or picking, listeners are told that next round is off.
        fireAvailability();
    }

    /** Close the round. Pot luck picks again at once; other questions wait for startQuestion(). */
    public void nextRound() throws CoreMissingException
    {
        // Unlike startQuestion, this always advances the Core round. It then leaves the status at
        // MODE, so the next startQuestion does not advance the round a second time.
        stopTimers();
        getCoreMod().nextRound(mToken);
        ++mRound;
        clearRound();
        if (getQuestionType() == 2)
        {
            mStatus = STATUS_QUESTION;
            startPick();
        }
        else
        {
            mStatus = STATUS_MODE;
        }
        fireAvailability();
    }

    /** End Q&A mode: the teams go and nobody takes part any more. */
    public void endQandA() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // Timers stop and Core mode ends first. Teams and round tags are then cleared while the
        // participant list can still be walked, and only after that is enrolment reset.
        stopTimers();
        stCore.endQandAMode(mToken);
        removeTeams();
        clearRound();
        stCore.resetEnrolledStudentsForQandA(mToken);
        mStatus = STATUS_NONE;
        mRound = 0;
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onEndQandA();
        }
    }

    public boolean isDuringThinkingTime()
    {
        return mPhase == PHASE_THINKING;
    }

    /** Is a limited answer time running? */
    public boolean isDuringAnswerTime()
    {
        // The phase alone is not enough, because without a limit answers stay open with no timer
        // running.
        return mPhase == PHASE_ANSWERING && mAnswerLimit > 0;
    }

    /** Thinking time gone, in ms. */
    public int getThinkingTimeElapsed() throws CoreMissingException
    {
        // Gives 0 outside thinking time, including once it has ended.
        return mPhase == PHASE_THINKING ? (int) (SystemClock.uptimeMillis() - mPhaseStart) : 0;
    }

    /** Answer time gone, in ms. */
    public int getAnswerTimeElapsed() throws CoreMissingException
    {
        return mPhase == PHASE_ANSWERING ? (int) (SystemClock.uptimeMillis() - mPhaseStart) : 0;
    }

    /** Can the question pass to the next student who answered (first to answer)? */
    public boolean isBounceAvailable() throws CoreMissingException
    {
        int stType = getQuestionType();
        // Bouncing needs a first-to-answer kind (0 or 3), a question already asked, and someone
        // who answered after the current holder. With responders [A, B] and mCurrent 1, A holds
        // the question and B can take it; with mCurrent 2 nobody is left.
        return (stType == 0 || stType == 3) && mStatus >= STATUS_QUESTION && mResponders.size() > mCurrent;
    }

    /** Has this round's question been asked, and is no thinking time or pick under way? */
    public boolean isNextRoundAvailable() throws CoreMissingException
    {
        // This is also true while answers are open, so a round can be closed before its time is
        // up.
        return mStatus >= STATUS_QUESTION && mPhase != PHASE_THINKING && mPhase != PHASE_PICKING;
    }

    /** Pass the question to the next student who answered. */
    public void bounce() throws CoreMissingException
    {
        if (!isBounceAvailable())
        {
            return;
        }
        // mCurrent is a 1-based answer position, so the new holder is mResponders.get(mCurrent -
        // 1): going from 1 to 2 hands the question to the second student who answered.
        ++mCurrent;
        // Manual bounces are counted too, so they use up the allowance for automatic bounces.
        ++mBounces;
        getCoreMod().bounce(mToken);
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onBounced(mResponders.get(mCurrent - 1));
        }
        fireAvailability();
    }

    /**
     * Mark a participant's answer. A reward is won or lost as the options say, for the student
     * and the student's team; the student may be excluded from later rounds; a wrong answer of
     * the student holding a first-to-answer question bounces it while bounces are left.
     */
    void mark(int pParticipant, boolean pCorrect) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // The result is stored on the participant before the Core marks the student, so
        // QandAParticipant.getResult() shows the mark.
        stCore.setTaggedInt(pParticipant, 345, pCorrect ? QandAParticipant.RESULT_CORRECT : QandAParticipant.RESULT_INCORRECT);
        stCore.markStudent(mToken, pParticipant, pCorrect);

        // The change is +1 when correct and rewards are on (default on), -1 when wrong and
        // punishing is on (default off), and otherwise 0, which skips rewards and team points.
        int stChange = pCorrect ? (getRewardForCorrect() ? 1 : 0) : (getPunishForIncorrect() ? -1 : 0);
        if (stChange != 0)
        {
            // The reward goes to the Client found through the participant's session node.
            Client stClient = new Client(this, stCore.getNodeForSession(getSession(pParticipant)));
            if (stChange > 0)
            {
                stClient.addReward();
            }
            else
            {
                stClient.removeReward();
            }
            int stTeam = stCore.getTaggedInt(pParticipant, 320, -1);
            if (stTeam != -1)
            {
                // Team points never go below 0, e.g. a team at 0 that loses a point stays at 0.
                stCore.setTaggedInt(stTeam, 316, Math.max(0, stCore.getTaggedInt(stTeam, 316, 0) + stChange));
                for (QandASessionListener aListener : getListeners())
                {
                    aListener.onTeamChanged();
                }
            }
        }
        // Exclusion sets tag 332, which keeps the student out of getTakingPart and makes
        // onResponse discard the student's later answers.
        if (pCorrect ? getExcludeIfCorrect() : getExcludeIfIncorrect())
        {
            stCore.setTaggedBool(pParticipant, 332, true);
        }
        // Only a wrong answer from the student holding the question (position equal to mCurrent)
        // triggers an automatic bounce, and only while the bounces made are below the maximum;
        // bounce() still checks the question type and that a next responder exists. With a maximum
        // of 2, the first two wrong holders bounce the question and the third does not.
        if (!pCorrect && stCore.getTaggedInt(pParticipant, 346, 0) == mCurrent && mBounces < getMaximumBounceCount())
        {
            bounce();
        }
    }

    // ------------------------------------------------------------------------------------------

    /** An answer came in; it counts only while answers are open and the student is not excluded. */
    private void onResponse(int pParticipant) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // Answers outside the answer phase, or from an excluded student, have their text cleared
        // and are not counted, so they get no position.
        if (mPhase != PHASE_ANSWERING || stCore.getTaggedBool(pParticipant, 332, false))
        {
            stCore.setTaggedString(pParticipant, 327, "");
            return;
        }
        // The position is the count after adding, so the first answer gets 1, which matches the 1
        // that mCurrent starts at.
        mResponders.add(pParticipant);
        stCore.setTaggedInt(pParticipant, 346, mResponders.size());

        int stType = getQuestionType();
        // The typed-answer kinds (1 and 4) are marked at once. The comparison ignores case and
        // spaces at either end, so " Paris " matches "paris".
        if (stType == 1 || stType == 4)
        {
            String stAnswer = stCore.getTaggedString(pParticipant, 327, "");
            mark(pParticipant, stAnswer.trim().equalsIgnoreCase(stCore.getTaggedString(mToken, 327, "").trim()));
        }
        // Listeners hear of the answer after any automatic marking, so the result is already set.
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onStudentResponded(pParticipant, mResponders.size());
        }
        // Once every participant still taking part has answered, answers close early even if time
        // is left.
        if (getTakingPart(true).isEmpty())
        {
            closeAnswers();
        }
        else
        {
            fireAvailability();
        }
    }

    /** Let the students answer. */
    private void openAnswers() throws CoreMissingException
    {
        // The Core starts the question before the phase changes, and the answer clock starts now.
        // With no answer limit no tick runs, and answers stay open until everyone has answered or
        // the round is moved on.
        getCoreMod().startQuestion(mToken);
        mPhase = PHASE_ANSWERING;
        mPhaseStart = SystemClock.uptimeMillis();
        if (mAnswerLimit > 0)
        {
            mHandler.postDelayed(mTick, TICK);
        }
    }

    /** Answer time is over, or everyone answered. */
    private void closeAnswers() throws CoreMissingException
    {
        // Drops any queued tick, so after an early close the answer time cannot run out a second
        // time.
        stopTimers();
        mPhase = PHASE_NONE;
        mStatus = STATUS_OVER;
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onAnswerTimeFinished();
        }
        fireAvailability();
    }

    private void startPick()
    {
        // The first candidate appears after 250 ms, not at once.
        mPhase = PHASE_PICKING;
        mPickStep = 0;
        mHandler.postDelayed(mPick, PICK_STEP);
    }

    private void stopTimers()
    {
        // Both callbacks are removed, whichever is queued, and the phase is reset.
        mHandler.removeCallbacks(mTick);
        mHandler.removeCallbacks(mPick);
        mPhase = PHASE_NONE;
    }

    private void fireAvailability() throws CoreMissingException
    {
        // Both values are worked out once and the same pair is sent to every listener.
        boolean stNextRound = isNextRoundAvailable();
        boolean stBounce = isBounceAvailable();
        for (QandASessionListener aListener : getListeners())
        {
            aListener.onNextRoundAvailable(stNextRound);
            aListener.onBounceAvailable(stBounce);
        }
    }

    /** Forget the answers, places, marks and picks of the round. */
    private void clearRound() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        mResponders.clear();
        // Positions start at 1, so mCurrent 1 points at the first student to answer.
        mCurrent = 1;
        mBounces = 0;
        mCandidate = -1;
        // For each participant, the answer text, position and result are reset on the participant,
        // and the picked and candidate flags on its session.
        for (int aIndex = 0; aIndex < mStudents.getCount(); ++aIndex)
        {
            int stParticipant = mStudents.getTokenAtIndex(aIndex);
            stCore.setTaggedString(stParticipant, 327, "");
            stCore.setTaggedInt(stParticipant, 346, 0);
            stCore.setTaggedInt(stParticipant, 345, QandAParticipant.RESULT_NONE);
            stCore.setTaggedBool(getSession(stParticipant), 331, false);
            stCore.setTaggedBool(getSession(stParticipant), 333, false);
        }
    }

    private void removeTeams() throws CoreMissingException
    {
        // Walks from the last index down, so if removing a team shortens the list, the indexes
        // still to visit stay valid.
        for (int aIndex = mTeams.getCount() - 1; aIndex >= 0; --aIndex)
        {
            new CoreGroup(this, mTeams.getTokenAtIndex(aIndex)).remove();
        }
        for (int aIndex = 0; aIndex < mStudents.getCount(); ++aIndex)
        {
            // -1 stands for no team here; mark() tests for it before scoring a team.
            getCoreMod().setTaggedInt(mStudents.getTokenAtIndex(aIndex), 320, -1);
        }
    }

    /**
     * The participants not excluded from answering.
     *
     * @param pYetToAnswer Only those who have not answered this round.
     */
    private List<Integer> getTakingPart(boolean pYetToAnswer) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        List<Integer> stParticipants = new ArrayList<>();
        for (int aIndex = 0; aIndex < mStudents.getCount(); ++aIndex)
        {
            int stParticipant = mStudents.getTokenAtIndex(aIndex);
            // Excluded students (tag 332) are always left out; with pYetToAnswer, so are those
            // already in mResponders. For example, 5 participants with 1 excluded and 2 answered
            // gives 4 taking part and 2 yet to answer.
            if (!stCore.getTaggedBool(stParticipant, 332, false) && !(pYetToAnswer && mResponders.contains(stParticipant)))
            {
                stParticipants.add(stParticipant);
            }
        }
        return stParticipants;
    }

    /** The client tokens whose session is connected. */
    private List<Integer> getConnected(List<Integer> pNodes) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        List<Integer> stConnected = new ArrayList<>();
        for (int aNode : pNodes)
        {
            int stSession = stCore.getSessionForNode(aNode);
            // -1 means the client has no session, and only session status 3 counts as connected
            // here.
            if (stSession != -1 && stCore.getSessionStatus(stSession) == 3)
            {
                stConnected.add(aNode);
            }
        }
        return stConnected;
    }

    /** Enrol a client's session and return its participant, -1 when it has no session. */
    private int enrol(int pNode) throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        int stSession = stCore.getSessionForNode(pNode);
        // The session is enrolled first, and then the participant list is searched for the entry
        // whose session tag matches; -1 comes back if none is found.
        stCore.enrolStudentForQandA(mToken, stSession);
        for (int aIndex = 0; aIndex < mStudents.getCount(); ++aIndex)
        {
            int stParticipant = mStudents.getTokenAtIndex(aIndex);
            if (getSession(stParticipant) == stSession)
            {
                return stParticipant;
            }
        }
        return -1;
    }

    private int getSession(int pParticipant) throws CoreMissingException
    {
        // Tag 21 holds the participant's session; -1 when it is unset.
        return getCoreMod().getTaggedInt(pParticipant, 21, -1);
    }

    // ------------------------------------------------------------------------------------------
    // Options, kept as tags of the Q&A object; the tutor's sound is the app's.

    public boolean getRewardForCorrect() throws CoreMissingException
    {
        // By default rewards for correct answers are on, while exclusion and punishment are off.
        return getBool(367, true);
    }

    public void setRewardForCorrect(boolean pValue) throws CoreMissingException
    {
        setBool(367, pValue);
    }

    public boolean getExcludeIfCorrect() throws CoreMissingException
    {
        return getBool(368, false);
    }

    public void setExcludeIfCorrect(boolean pValue) throws CoreMissingException
    {
        setBool(368, pValue);
    }

    public boolean getPunishForIncorrect() throws CoreMissingException
    {
        return getBool(369, false);
    }

    public void setPunishForIncorrect(boolean pValue) throws CoreMissingException
    {
        setBool(369, pValue);
    }

    public boolean getExcludeIfIncorrect() throws CoreMissingException
    {
        return getBool(370, false);
    }

    public void setExcludeIfIncorrect(boolean pValue) throws CoreMissingException
    {
        setBool(370, pValue);
    }

    /** How many placed students the results list shows (tag 60, tagCount). */
    public int getPlacedStudentCount() throws CoreMissingException
    {
        return getInt(60, 3);
    }

    public void setPlacedStudentCount(int pCount) throws CoreMissingException
    {
        setInt(60, pCount);
    }

    public boolean getShowResultAtStudent() throws CoreMissingException
    {
        return getBool(371, true);
    }

    public void setShowResultAtStudent(boolean pValue) throws CoreMissingException
    {
        setBool(371, pValue);
    }

    public boolean getOnlyShowPlacedStudents() throws CoreMissingException
    {
        return getBool(372, false);
    }

    public void setOnlyShowPlacedStudents(boolean pValue) throws CoreMissingException
    {
        setBool(372, pValue);
    }

    /** The tutor's sounds: the config value the options screen also writes at once. */
    public boolean getTutorSoundEnabled() throws CoreMissingException
    {
        // Stored in the Core config under General/PlaySounds rather than as a tag, so it is not
        // tied to this Q&A object.
        return getCoreMod().getConfigBool("General", "PlaySounds", true);
    }

    public void setTutorSoundEnabled(boolean pValue) throws CoreMissingException
    {
        getCoreMod().setConfigBool("General", "PlaySounds", pValue);
    }

    /** The tutor's volume, 0-100: the preference NativeService.playSound plays at. */
    public int getTutorSoundVolume() throws CoreMissingException
    {
        return getVolumePreferences().getInt("VOLUME", 100);
    }

    public void setTutorSoundVolume(int pVolume) throws CoreMissingException
    {
        // apply() writes to disk in the background, but the new value reads back at once from the
        // same preferences.
        getVolumePreferences().edit().putInt("VOLUME", pVolume).apply();
    }

    private static SharedPreferences getVolumePreferences() throws CoreMissingException
    {
        // Opened fresh on each call from the running service's application context.
        return NativeService.getInstance().getApplicationContext().getSharedPreferences("VOLUME", Context.MODE_PRIVATE);
    }

    public boolean getStudentSoundEnabled() throws CoreMissingException
    {
        return getBool(374, true);
    }

    public void setStudentSoundEnabled(boolean pValue) throws CoreMissingException
    {
        setBool(374, pValue);
    }

    public int getStudentSoundVolume() throws CoreMissingException
    {
        // Unlike the tutor's volume, the student volume is a tag of the Q&A object, default 50.
        return getInt(376, 50);
    }

    public void setStudentSoundVolume(int pVolume) throws CoreMissingException
    {
        setInt(376, pVolume);
    }

    /**
     * These helpers read and write tags of the Q&A object itself, never of participants or
     * sessions.
     */
    private boolean getBool(int pTag, boolean pDefault) throws CoreMissingException
    {
        return getCoreMod().getTaggedBool(mToken, pTag, pDefault);
    }

    private void setBool(int pTag, boolean pValue) throws CoreMissingException
    {
        getCoreMod().setTaggedBool(mToken, pTag, pValue);
    }

    private int getInt(int pTag, int pDefault) throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, pTag, pDefault);
    }

    private void setInt(int pTag, int pValue) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, pTag, pValue);
    }

    /** Told of the Q&A's progress; override the ones wanted. */
    public static class QandASessionListener
    {
        /** @param pElapsed Thinking time gone, in ms. */
        public void onThinkingTimeTick(int pElapsed)
        {
        }

        /** @param pTimeLeft Answer time left, in ms. */
        public void onAnswerTimeTick(int pTimeLeft)
        {
        }

        /** Answers are open now. */
        public void onThinkingTimeFinished()
        {
        }

        /** Answers are closed: the time is up or everyone answered. */
        public void onAnswerTimeFinished()
        {
        }

        /**
         * @param pParticipant   The {@link QandAParticipant} token.
         * @param pResponseCount Answers so far this round.
         */
        public void onStudentResponded(int pParticipant, int pResponseCount)
        {
        }

        /** @param pParticipant Who has the question now. */
        public void onBounced(int pParticipant)
        {
        }

        /** Teams, their members or their points changed. */
        public void onTeamChanged()
        {
        }

        public void onStudentPeerViewed(int pClientToken, boolean pIsNowFlagged)
        {
        }

        /**
         * fireAvailability sends this together with onBounceAvailable after each change of state.
         */
        public void onNextRoundAvailable(boolean pAvailable)
        {
        }

        public void onBounceAvailable(boolean pAvailable)
        {
        }

        /**
         * Pot luck: false each time another candidate is shown (session tag 333), true once the
         * pick is made (session tag 331 on the picked).
         */
        public void onRandomStudentChanged(boolean pIsFinished)
        {
        }

        /**
         * Sent after endQandA has ended Q&A mode and reset the status and round.
         */
        public void onEndQandA()
        {
        }
    }
}
