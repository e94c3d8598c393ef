/*
 * Runs a one-question poll across student sessions and tallies the answers. sendSurvey turns the
 * answer text into SurveyResult entries, and start pushes the survey JSON to each connected
 * target, marks it pending in mRecipients and watches its session for disconnects. Answers arrive
 * through the bound notifiable; acceptResponse counts them and the sender is marked received,
 * while a drop-out marks the sender failed. After each such change checkComplete moves the state
 * to complete once nobody is pending, and listeners hear every step. withdraw runs before each new
 * start, so old sessions stop being watched and pending students get the survey taken back.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A survey put to students: one question, two to six answers, and the count of each answer.
 * <p>The question goes to each student's session (tag 227, then CN_SURVEY 26); each answer comes
 * back as CN_SURVEYRESULTUPDATED 30 on the "Survey" object with the session as extra.
 */
public class CoreSurvey extends CoreInterfaceObject
{
    /**
     * The state goes from idle to in progress on start, then to complete when nobody is pending;
     * withdraw returns it to idle from either.
     */
    private static final int STATE_IDLE        = 0;
    private static final int STATE_IN_PROGRESS = 1;
    private static final int STATE_COMPLETE    = 2;

    /** One entry per answer of the current survey, in answer order. */
    public List<SurveyResult>                mResults    = new ArrayList<>();
    /** State of each recipient session: ClientSession.REGISTER_PENDING, _RECEIVED or _FAILED. */
    protected final Map<Integer, Integer>    mRecipients = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>());
    /**
     * Synchronized so that addListener can check and add under one lock; notifications iterate a
     * copy taken by getListeners instead of this list.
     */
    protected final List<SurveyListener>     mListeners  = Collections.synchronizedList(new ArrayList<SurveyListener>());
    /** Recipient sessions watched for drop-outs. */
    private final List<Session>              mWatched    = new ArrayList<>();
    private int                              mState      = STATE_IDLE;
    /**
     * Starts empty rather than null before the first survey.
     */
    private String                           mQuestion   = "";
    /**
     * While true, every counted answer and each toggle re-pushes the survey to all recipients with
     * the counts under Results; sendSurvey resets it, so a new survey starts hidden.
     */
    private boolean                          mShowSurvey;

    /**
     * Only notification 30 is acted on, and the others are just logged. The last argument is taken
     * as the answering recipient's session.
     */
    private Notifiable mNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pContext, int pSession)
        {
            Log.logNotification("CoreSurvey", pNotification, pError, pContext, pSession);
            if (pNotification == 30)
            {
                try
                {
                    onResponse(pSession);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    Log.e(pCoreMissingException);
                }
            }
        }
    };

    /**
     * Only a recipient that is still pending counts as a drop-out. One that already answered or
     * failed is left alone, so a later disconnect cannot undo a received answer or fire onDropOut
     * twice.
     */
    private Session.ConnectStatusListenable mDropOutListener = new Session.ConnectStatusListenable()
    {
        @Override
        public void onDisconnected(Session pSession, int pStatus)
        {
            if (isPending(pSession.getToken()))
            {
                try
                {
                    // Failed is not pending, so countPending drops by one before listeners hear
                    // onDropOut, and checkComplete may then finish the survey.
                    setState(pSession.getToken(), ClientSession.REGISTER_FAILED);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    Log.e(pCoreMissingException);
                }
                for (SurveyListener aListener : getListeners())
                {
                    aListener.onDropOut();
                }
                checkComplete();
            }
        }
    };

    public CoreSurvey(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        // Binds to the default "Survey" object; the protected constructor lets another bind name
        // share the same flow.
        this(coreInterfaceable, "Survey");
    }

    /** @param pBindName Name of the Core object the students' answers are reported on. */
    protected CoreSurvey(CoreInterfaceable coreInterfaceable, String pBindName) throws CoreMissingException
    {
        super(coreInterfaceable);
        // Binding registers mNotifiable, so answers can arrive from now on; onResponse ignores
        // them until start sets the state to in progress.
        mToken = getCoreMod().bind(pBindName, mNotifiable);
    }

    /**
     * Put a question to students; the counts start again at 0.
     *
     * @param pTargets The students; an empty list means every connected student.
     */
    public void sendSurvey(List<Client> pTargets, CoreQuestion pQuestion) throws CoreMissingException
    {
        List<SurveyResult> stResults = new ArrayList<>();
        // Answers are comma-separated and trimmed. For example "Yes, No ,Maybe" gives Yes, No and
        // Maybe, each with count 0; an answer text that contains a comma itself is split in two.
        for (String aAnswer : pQuestion.getAnswerText().split(","))
        {
            stResults.add(new SurveyResult(aAnswer.trim()));
        }
        // The list is replaced rather than cleared, so a caller still holding the old mResults
        // keeps the finished counts.
        mResults = stResults;
        mQuestion = pQuestion.getQuestionText();
        // Hidden before the JSON is built, so the first push carries no Results array.
        mShowSurvey = false;
        start(pTargets, getSurveyJSON());
    }

    /**
     * Send a survey to the connected sessions of the targets and report inProgress(); with no
     * connected recipient it is complete at once.
     */
    protected void start(List<Client> pTargets, JSONObject pSurvey) throws CoreMissingException
    {
        // Runs before the map is cleared, because withdraw reads mRecipients to find who is still
        // pending; clearing first would leave those students holding the old survey.
        withdraw();
        mRecipients.clear();

        List<Client> stTargets = pTargets;
        // Empty means the whole class: every student in NativeService's list is wrapped as a
        // Client.
        if (stTargets.isEmpty())
        {
            stTargets = new ArrayList<>();
            CoreList stStudents = NativeService.getStudentList();
            for (int aIndex = 0; aIndex < stStudents.getCount(); ++aIndex)
            {
                stTargets.add(new Client(this, stStudents.getTokenAtIndex(aIndex)));
            }
        }

        for (Client aTarget : stTargets)
        {
            ClientSession stSession = aTarget.getSession();
            // Offline targets are skipped, and a session already in the map is sent the survey
            // only once, even when two targets share it.
            if (stSession != null && stSession.isSessionConnected() && !mRecipients.containsKey(stSession.getToken()))
            {
                // Marking pending also resets the session's tag 61 to -1, so an index left from an
                // earlier survey cannot be counted for this one.
                setState(stSession.getToken(), ClientSession.REGISTER_PENDING);
                stSession.addListener(mDropOutListener);
                mWatched.add(stSession);
                push(stSession.getToken(), pSurvey, 26);
            }
        }

        // Set only after every push. With no connected recipient, the checkComplete below finds 0
        // pending and completes at once, after the listeners have heard inProgress.
        mState = STATE_IN_PROGRESS;
        for (SurveyListener aListener : getListeners())
        {
            aListener.inProgress();
        }
        checkComplete();
    }

    /** The survey as the students get it; with results once they are shown. */
    private JSONObject getSurveyJSON()
    {
        JSONObject stSurvey = new JSONObject();
        try
        {
            stSurvey.put("Type", 0);
            stSurvey.put("Question", mQuestion);
            JSONArray stAnswers = new JSONArray();
            JSONArray stCounts = new JSONArray();
            for (SurveyResult aResult : mResults)
            {
                stAnswers.put(aResult.getText());
                stCounts.put(aResult.getCount());
            }
            stSurvey.put("Answers", stAnswers);
            // Counts go in only while results are shown. Answers and Results keep the same order,
            // so index i in one matches index i in the other.
            if (mShowSurvey)
            {
                stSurvey.put("Results", stCounts);
            }
        }
        catch (JSONException pE)
        {
        }
        return stSurvey;
    }

    /** Hand a survey to a student's session and notify the student. */
    private void push(int pSession, JSONObject pSurvey, int pNotification) throws CoreMissingException
    {
        // The JSON is stored on the session under tag 227 before the notification is sent, so the
        // student finds the new survey when told.
        getCoreMod().setTaggedString(pSession, 227, pSurvey.toString());
        getCoreMod().update(pSession, pNotification);
    }

    /** Record a recipient's state; also clears an earlier answer when the recipient is asked again. */
    protected void setState(int pSession, int pState) throws CoreMissingException
    {
        // Overwrites any earlier state, so a session that is asked again moves back to pending.
        mRecipients.put(pSession, pState);
        if (pState == ClientSession.REGISTER_PENDING)
        {
            getCoreMod().setTaggedInt(pSession, 61, -1);
        }
    }

    /**
     * Count a student's answer (session tag 61, the answer's index).
     *
     * @return false when the answer is not one of this survey's.
     */
    protected boolean acceptResponse(int pSession) throws CoreMissingException
    {
        // The tag holds the chosen index. -1 (as reset by setState) or any index past the answer
        // list is refused; with three answers, index 2 counts for the third and index 3 is
        // rejected.
        int stAnswer = getCoreMod().getTaggedInt(pSession, 61, -1);
        if (stAnswer < 0 || stAnswer >= mResults.size())
        {
            return false;
        }
        mResults.get(stAnswer).mCount++;
        if (mShowSurvey)
        {
            // While results are shown, each answer pushes the new counts to every recipient under
            // notification 30.
            pushToAll(30);
        }
        return true;
    }

    private void onResponse(int pSession) throws CoreMissingException
    {
        // Answers are counted only while the survey is in progress and only once per pending
        // recipient; a second notification from the same session finds it received and is dropped.
        // A refused answer leaves the recipient pending.
        if (mState != STATE_IN_PROGRESS || !isPending(pSession) || !acceptResponse(pSession))
        {
            return;
        }
        setState(pSession, ClientSession.REGISTER_RECEIVED);
        for (SurveyListener aListener : getListeners())
        {
            aListener.onResponseReceived();
        }
        checkComplete();
    }

    private boolean isPending(int pSession)
    {
        Integer stState = mRecipients.get(pSession);
        // The null check keeps a session outside this survey from unboxing null and counts it as
        // not pending.
        return stState != null && stState == ClientSession.REGISTER_PENDING;
    }

    /** Number of recipients still to answer. */
    protected int countPending()
    {
        int stPending = 0;
        // Iterating a view of a synchronized map needs a lock on the map itself, or a concurrent
        // setState could break the loop.
        synchronized (mRecipients)
        {
            for (int aState : mRecipients.values())
            {
                if (aState == ClientSession.REGISTER_PENDING)
                {
                    ++stPending;
                }
            }
        }
        return stPending;
    }

    private void checkComplete()
    {
        // Only the in-progress state completes, so onComplete fires once per survey; answers and
        // drop-outs that come later are not pending and change nothing.
        if (mState == STATE_IN_PROGRESS && countPending() == 0)
        {
            mState = STATE_COMPLETE;
            for (SurveyListener aListener : getListeners())
            {
                aListener.onComplete();
            }
        }
    }

    /** Take the survey back from the students still to answer and stop watching the recipients. */
    protected void withdraw() throws CoreMissingException
    {
        // mWatched holds each session that start added, so every drop-out listener is removed
        // here.
        for (Session aSession : mWatched)
        {
            aSession.removeListener(mDropOutListener);
            if (isPending(aSession.getToken()))
            {
                // Notification 27 goes only to sessions still pending; those who answered or
                // dropped out keep their state.
                getCoreMod().update(aSession.getToken(), 27);
            }
        }
        mWatched.clear();
        // Once idle, onResponse ignores answers and checkComplete cannot fire. mRecipients is
        // kept, so later result pushes still reach this survey's sessions.
        mState = STATE_IDLE;
    }

    private void pushToAll(int pNotification) throws CoreMissingException
    {
        JSONObject stSurvey = getSurveyJSON();
        // Iterates a copy of the keys, so the map can change while pushing. Every recipient gets
        // the same JSON, whether pending, received or failed.
        for (Integer aSession : new ArrayList<>(mRecipients.keySet()))
        {
            push(aSession, stSurvey, pNotification);
        }
    }

    /** Are the results shown to the students? */
    public boolean isShowSurveyEnabled()
    {
        return mShowSurvey;
    }

    /** Show the results to the students (CN_SHOWSURVEYRESULT 28). */
    public void enableShowSurvey() throws CoreMissingException
    {
        mShowSurvey = true;
        // Notification 28 carries the survey with its counts to every recipient of the last
        // survey, answered or not.
        pushToAll(28);
    }

    /** Hide the results from the students (CN_HIDESURVEYRESULT 29). */
    public void disableShowSurvey() throws CoreMissingException
    {
        mShowSurvey = false;
        // The JSON sent now has no Results array.
        pushToAll(29);
    }

    public String getSurveyQuestion()
    {
        return mQuestion;
    }

    public boolean inProgress()
    {
        return mState == STATE_IN_PROGRESS;
    }

    public boolean isComplete()
    {
        return mState == STATE_COMPLETE;
    }

    /** End the survey; students still to answer get it withdrawn. The results stay. */
    public void closeSurvey()
    {
        try
        {
            // A missing Core is only logged, so listeners still hear onClosed.
            withdraw();
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
        for (SurveyListener aListener : getListeners())
        {
            aListener.onClosed();
        }
    }

    /** Duplicate listeners are ignored. */
    public void addListener(SurveyListener pListener)
    {
        synchronized (mListeners)
        {
            // Checking and adding under the list's lock stops two threads from both adding the
            // same listener.
            if (!mListeners.contains(pListener))
            {
                mListeners.add(pListener);
            }
        }
    }

    public void removeListener(SurveyListener pListener)
    {
        mListeners.remove(pListener);
    }

    /** A copy, so listeners may remove themselves while being told. */
    protected SurveyListener[] getListeners()
    {
        return mListeners.toArray(new SurveyListener[0]);
    }

    /** Told of a survey's progress, on any thread; override the ones wanted. */
    public static class SurveyListener
    {
        /** The survey was sent. */
        public void inProgress()
        {
        }

        /**
         * Called after each accepted answer, before the completeness check.
         */
        public void onResponseReceived()
        {
        }

        /** No recipient is left to answer. */
        public void onComplete()
        {
        }

        public void onCancelled()
        {
        }

        public void onClosed()
        {
        }

        /** A recipient disconnected before answering. */
        public void onDropOut()
        {
        }
    }

    /** One answer of the current survey: its text, how many chose it, and its chart colour. */
    public static class SurveyResult
    {
        private final String mText;
        /**
         * Incremented directly by acceptResponse; it starts at 0 for each survey because
         * sendSurvey builds new entries.
         */
        private int          mCount;
        /**
         * Stays 0 until setColor is called; nothing in this class assigns colours.
         */
        private int          mColor;

        SurveyResult(String pText)
        {
            mText = pText;
        }

        public String getText()
        {
            return mText;
        }

        public int getCount()
        {
            return mCount;
        }

        public int getColor()
        {
            return mColor;
        }

        public void setColor(int pColor)
        {
            mColor = pColor;
        }
    }
}
