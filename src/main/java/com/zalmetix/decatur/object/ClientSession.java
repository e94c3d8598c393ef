/*
 * Wraps one Core session token for a student's client and turns its calls into Core tagged values.
 * Locks and blanks are booleans pushed to the student with update(), names and register state are
 * read from tags, and messages go out as JSON. Sessions made here get mNotifiable. On a status
 * change it runs onStatusChanged() and then tells every adapter listener; on a chat request it
 * hands the chat to the service. onStatusChanged() keeps the last status per token in sStatus, so
 * repeated notifications for an unchanged status are dropped. It then rebuilds Client and
 * ClientSession wrappers from the token before calling the connect or disconnect listeners.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The session of a {@link Client}: lock, blank, messages, register answers and random select.
 * All state lives in the Core or in static registries, so wrappers may be rebuilt freely.
 */
public class ClientSession extends Session
{
    /** Register state of a session, session tag 228: a recipient is pending, then received or failed. */
    static final int REGISTER_PENDING  = 1;
    static final int REGISTER_RECEIVED = 2;
    static final int REGISTER_FAILED   = 3;

    /**
     * Synchronised so that add, remove and the copy taken in callOnSessionValueChanged() can run
     * on different threads.
     */
    private static List<AdapterListenable> sAdapterListeners = Collections.synchronizedList(new ArrayList<AdapterListenable>());
    /** Last status seen per session token, so each connect and disconnect is told once. */
    private static Map<Integer, Integer>    sStatus          = Collections.synchronizedMap(new HashMap<Integer, Integer>());

    /**
     * The Client this wrapper was made for; its listeners are told before the session's own in
     * callOnConnected().
     */
    private Client mClient;

    /**
     * Handler of a session created here: status changes (5) and chat requests (22); engine-made
     * sessions report through the StudentList and the "User" node.
     */
    private Notifiable mNotifiable = new Notifiable()
    {
        @Override
        public void onNotification(int pNotification, int pError, int pContext, int pExtra)
        {
            Log.logNotification("ClientSession", pNotification, pError, pContext, pExtra);
            // onStatusChanged() reads the status from the Core again, so the error, context and
            // extra of this notification are only logged.
            if (pNotification == 5)
            {
                try
                {
                    onStatusChanged(mClient, mToken);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    Log.e(pCoreMissingException);
                }
                // Runs even when onStatusChanged() failed, so adapters still refresh after a
                // missing-Core error.
                callOnSessionValueChanged(0);
            }
            else if (pNotification == 22)
            {
                try
                {
                    // A CoreMissingException from the service drops the chat request after logging
                    // it.
                    NativeService.getInstance().acceptChat(pExtra, pContext);
                }
                catch (CoreMissingException pCoreMissingException)
                {
                    Log.e(pCoreMissingException);
                }
            }
        }
    };

    /**
     * Wraps an existing token without touching the Core, so it cannot fail; onStatusChanged() uses
     * it to rebuild wrappers.
     */
    public ClientSession(Client pClient, int pSessionToken)
    {
        super(pClient, pSessionToken);
        mClient = pClient;
    }

    /** Create a new Core session for the client's node. */
    public ClientSession(Client pClient) throws CoreMissingException
    {
        // Starts at -1 so that createSession() below sees no session and asks the Core for one.
        super(pClient, -1);
        mClient = pClient;
        createSession(pClient);
    }

    /** Create the Core session again when there is none or it was closed (status 11). */
    public void createSession(Client pClient) throws CoreMissingException
    {
        // The || short-circuits, so with token -1 the status is never asked for. Otherwise a
        // closed session (11) is replaced by a new token, while any other status keeps the current
        // one.
        if (mToken == -1 || getSessionStatus() == 11)
        {
            // The new session is registered with mNotifiable, so its status and chat notifications
            // come to this wrapper's handler.
            mToken = getCoreMod().createSession(pClient.getToken(), 1, "", mNotifiable);
        }
    }

    public int getSessionStatus() throws CoreMissingException
    {
        return getCoreMod().getSessionStatus(mToken);
    }

    /** Connecting, authenticating, accepting or reconnecting (2, 5, 13, 15). */
    public boolean isSessionConnecting()
    {
        try
        {
            int stStatus = getSessionStatus();
            return stStatus == 2 || stStatus == 5 || stStatus == 13 || stStatus == 15;
        }
        catch (CoreMissingException pCoreMissingException)
        {
            // With the Core missing, the session counts as neither connecting nor disconnected, so
            // both queries answer false.
            Log.e(pCoreMissingException);
            return false;
        }
    }

    public boolean isSessionDisconnected()
    {
        try
        {
            return getSessionStatus() == 8;
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return false;
        }
    }

    /** Tells the client's listeners, then this session's, that it is connected. */
    public void callOnConnected(int pStatus)
    {
        // The client's list is null after Client.recycle() until a Client for the node is built.
        List<ConnectStatusListenable> stListeners = new ArrayList<>();
        if (mClient.getListeners() != null)
        {
            stListeners.addAll(mClient.getListeners());
        }
        stListeners.addAll(getListeners(mToken));
        // The loop runs over a local copy, so listeners added or removed during a callback do not
        // disturb it.
        for (ConnectStatusListenable aListener : stListeners)
        {
            aListener.onConnected(this, pStatus);
        }
    }

    /**
     * Compares the session's status with the last one seen and tells the listeners of a connect
     * (3) or an end (8 disconnected, 10 rejected, 11 closed). Thumbnails start for a new connect.
     */
    static void onStatusChanged(CoreInterfaceable pCoreInterfaceable, int pSession) throws CoreMissingException
    {
        CoreMod stCore = pCoreInterfaceable.getCoreMod();
        int stStatus = stCore.getSessionStatus(pSession);
        // put returns the previous status, or null the first time a token is seen, so the first
        // notification for a session is always passed on.
        Integer stLast = sStatus.put(pSession, stStatus);
        // stLast is unboxed only after the null test. Example: a last status of 3 and a new one of
        // 3 returns here; 3 followed by 8 goes on to the disconnect branch.
        if (stLast != null && stLast == stStatus)
        {
            return;
        }

        // The wrappers are built fresh from the token each time; this works because their state
        // lives in the Core and in the static registries.
        Client stClient = new Client(pCoreInterfaceable, stCore.getNodeForSession(pSession));
        ClientSession stSession = new ClientSession(stClient, pSession);
        // Any status other than 3, 8, 10 or 11 is recorded in sStatus but reaches no listener.
        if (stStatus == 3)
        {
            stSession.callOnConnected(stStatus);
            // Listeners hear of the connect before thumbnails start for the session.
            Thumbnail.onSessionConnected(pSession);
        }
        else if (stStatus == 8 || stStatus == 10 || stStatus == 11)
        {
            // Copied into a new list together with the session listeners, as in callOnConnected(),
            // so callbacks may change the registries while the loop runs.
            List<ConnectStatusListenable> stListeners = new ArrayList<>(stClient.getListeners());
            stListeners.addAll(getListeners(pSession));
            for (ConnectStatusListenable aListener : stListeners)
            {
                aListener.onDisconnected(stSession, stStatus);
            }
        }
    }

    /**
     * Send a text message to the student.
     *
     * @param pTimeout Seconds the message stays up at the student, 0 for no limit.
     */
    public void sendMessage(String pText, int pTimeout)
    {
        try
        {
            // The Core receives one JSON object, e.g. {"Message":"Eyes front","Timeout":30} for a
            // 30-second message.
            JSONObject stJSON = new JSONObject();
            stJSON.put("Message", pText);
            stJSON.put("Timeout", pTimeout);
            getCoreMod().message(mToken, stJSON.toString());
        }
        catch (JSONException | CoreMissingException pException)
        {
            // A failure is logged and the message dropped; the caller gets no sign of it.
            Log.e(pException);
        }
    }

    /** Why the client's last connection was rejected (tag 59), or "". */
    public static String getRejectStringFromClientToken(Client pClient)
    {
        try
        {
            int stSession = pClient.getCoreMod().getSessionForNode(pClient.getToken());
            // -1 means the node has no session, so there is nothing to read tag 59 from.
            return stSession == -1 ? "" : pClient.getCoreMod().getTaggedString(stSession, 59, "");
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return "";
        }
    }

    /** Is this session the one random select or pot luck (session tag 333) is highlighting now? */
    public boolean isRandomSelectCandidate() throws CoreMissingException
    {
        // Either source is enough: RandomStudent's own candidate, or the Core tag used by pot
        // luck. The tag is read only when the first test fails.
        return RandomStudent.getCandidate() == mToken || getCoreMod().getTaggedBool(mToken, 333, false);
    }

    /** Is this session the one random select picked, or one pot luck picked (session tag 331)? */
    public boolean isRandomSelectTarget() throws CoreMissingException
    {
        return RandomStudent.getTarget() == mToken || getCoreMod().getTaggedBool(mToken, 331, false);
    }

    public void lock()
    {
        // lock() and unlock() write the same tag 226 that isLocked() reads; blank() and unblank()
        // do the same with 223.
        setFlag(226, true);
    }

    public void unlock()
    {
        setFlag(226, false);
    }

    public void blank()
    {
        setFlag(223, true);
    }

    public void unblank()
    {
        setFlag(223, false);
    }

    public boolean isLocked() throws CoreMissingException
    {
        return getCoreMod().getTaggedBool(mToken, 226, false);
    }

    public boolean isBlanked() throws CoreMissingException
    {
        return getCoreMod().getTaggedBool(mToken, 223, false);
    }

    /** Set a session flag and push it to the student. */
    private void setFlag(int pTag, boolean pValue)
    {
        try
        {
            getCoreMod().setTaggedBool(mToken, pTag, pValue);
            // update() follows the set so the student receives the new value rather than it
            // changing only in the Core.
            getCoreMod().update(mToken, -1);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            // If either call fails, the flag is not sent and the error is only logged.
            Log.e(pCoreMissingException);
        }
    }

    /**
     * This session's participant in the running Q&A: the entry of the Q&A's student list (type 10)
     * whose session tag (21) is this session. Null when no Q&A runs or the student takes no part.
     */
    public QandAParticipant getParticipant() throws CoreMissingException
    {
        QandASession stQandA = NativeService.getInstance().getQandASession();
        // A status below 1 counts as no running Q&A, so no list is made.
        if (stQandA == null || stQandA.getQandAStatus() < 1)
        {
            return null;
        }

        CoreMod stCore = getCoreMod();
        // The list is opened here and closed in the finally block, so it is released on the early
        // return and on a thrown exception alike.
        int stList = stCore.createList(stQandA.getToken(), 10, "", null);
        try
        {
            for (int aIndex = 0; aIndex < stCore.getListSize(stList, 0); ++aIndex)
            {
                int stParticipant = stCore.getListedNode(stList, aIndex);
                // Tag 21 of a participant holds its session token; the first match wins.
                if (stCore.getTaggedInt(stParticipant, 21, -1) == mToken)
                {
                    return new QandAParticipant(stQandA, stParticipant);
                }
            }
        }
        finally
        {
            stCore.closeList(stList);
        }
        return null;
    }

    private int getRegisterState() throws CoreMissingException
    {
        // An unset tag 228 gives 0, which matches none of the REGISTER_ states, so all the
        // register queries answer false.
        return getCoreMod().getTaggedInt(mToken, 228, 0);
    }

    /** Has the student answered the register in this room? */
    public boolean hasRegistered() throws CoreMissingException
    {
        return getRegisterState() == REGISTER_RECEIVED;
    }

    public boolean clientRegisterResponseReceived() throws CoreMissingException
    {
        return getRegisterState() == REGISTER_RECEIVED;
    }

    public boolean clientRegisterResponsePending() throws CoreMissingException
    {
        return getRegisterState() == REGISTER_PENDING;
    }

    public boolean clientRegisterResponseFailed() throws CoreMissingException
    {
        return getRegisterState() == REGISTER_FAILED;
    }

    public String getLoggedOnUserName() throws CoreMissingException
    {
        // Each string getter gives "" when its tag is unset, so callers need no null check.
        return getCoreMod().getTaggedString(mToken, 19, "");
    }

    public String getFirstname() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 237, "");
    }

    public String getSurname() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 238, "");
    }

    public String getClassname() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 239, "");
    }

    public String getStudentNo() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 240, "");
    }

    public String getField1Value() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 241, "");
    }

    public String getField2Value() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 242, "");
    }

    public static void addAdapterListener(AdapterListenable pListener)
    {
        sAdapterListeners.add(pListener);
    }

    public static void removeAdapterListener(AdapterListenable pListener)
    {
        sAdapterListeners.remove(pListener);
    }

    /**
     * Tell every adapter listener that session values changed.
     *
     * @param pWhat 0 in general, 1 chat started or stopped, 6/8 help request raised/cleared, or the
     *              tag that changed (316 rewards).
     */
    public static void callOnSessionValueChanged(int pWhat)
    {
        // Copying to an array first lets a listener add or remove itself inside onUpdated()
        // without disturbing the loop.
        AdapterListenable[] stListeners = sAdapterListeners.toArray(new AdapterListenable[0]);
        for (AdapterListenable aListener : stListeners)
        {
            aListener.onUpdated(pWhat);
        }
    }

    /** Told when any session's values change. */
    public static class AdapterListenable
    {
        /**
         * Empty by default, so a subclass overrides only what it needs.
         */
        public void onUpdated(int pWhat)
        {
        }
    }
}
