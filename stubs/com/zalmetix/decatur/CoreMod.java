// Stand-in for the native engine. The real CoreMod is the Java face of a native library that finds
// and commands the students' computers; it can't be had. This plain in-memory model replaces it: one
// process-wide store of tagged objects (nodes, sessions, chats, lists, groups, thumbnails, views,
// Q&A), persisted under the store path, and a small student side (the static student* methods) with
// which a run or test acts as the students' computers. Nothing is sent anywhere: what the app sends
// to the students is kept in SENT.
package com.zalmetix.decatur;

import android.opengl.GLES20;
import android.os.Build;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.ChatMemberData;
import com.zalmetix.decatur.object.CoreModConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine. Every instance works on the same static store, so a second CoreMod, or one built
 * after a service restart, sees the same objects. Notifications are never delivered inside the
 * call that caused them: they are queued, the host is asked for a turn through its
 * {@link PerformFacilitator}, and {@link #perform(int)} delivers them on the calling thread.
 */
public class CoreMod
{
    /** The engine calls this on a fatal signal. The stand-in never does. */
    public interface SignalHandler
    {
        void onSignal(int code, String uri);
    }

    /** One thing the app sent to a student: its kind, the session it went to (-1 for all) and its data. */
    public static final class Sent
    {
        public final String mKind;
        public final int    mSession;
        public final String mData;

        Sent(String pKind, int pSession, String pData)
        {
            mKind = pKind;
            mSession = pSession;
            mData = pData;
        }

        @Override
        public String toString()
        {
            return mKind + " " + mSession + " " + mData;
        }
    }

    /** Everything sent to the students, oldest first. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

    private static final int    NODE = 1, SESSION = 2, CHAT = 3, VIEW = 4, LIST = 5, FIND = 6, BOUND = 7, GROUP = 8, THUMBNAIL = 9, QANDA = 10, PARTICIPANT = 11, OTHER = 12;
    private static final Object LOCK = CoreMod.class;

    /** One engine object. Tags are keyed by tag number, or by name for JSON keys without a tag. */
    private static final class Item
    {
        final int                 mToken;
        final int                 mKind;
        int                       mType;
        int                       mParent;
        /** Status of a session, view, thumbnail, Q&A ...; a student's node has 1 while its computer is there. */
        int                       mStatus;
        int                       mSession = -1;
        boolean                   mCommitted;
        Notifiable                mNotifiable;
        final Map<Object, Object> mTags    = new HashMap<>();
        /** Group members, chat member sessions, find or query results. */
        final List<Integer>       mMembers = new ArrayList<>();
        /** What the listeners were last told the contents are; null for objects that are no list. */
        List<Integer>             mShown;
        /** Chat lines not yet received: {member, text, session}. */
        final List<Object[]>      mLines   = new ArrayList<>();

        Item(int pToken, int pKind)
        {
            mToken = pToken;
            mKind = pKind;
        }
    }

    private static final Map<String, Integer>  TAGS      = tagNames();
    private static final Map<Integer, Item>    sItems    = new TreeMap<>();
    private static final Map<String, Integer>  sBound    = new HashMap<>();
    /** The class: students' node tokens in the order they first came; list 14 while signed in. */
    private static final List<Integer>         sClass    = new ArrayList<>();
    private static final Set<Integer>          sTouched  = new HashSet<>();
    private static final List<Object[]>        sQueue    = new ArrayList<>();
    private static final Map<Integer, String>  sStrings  = new HashMap<>();
    private static final Map<Integer, Integer> sWindows  = new HashMap<>();
    private static final Map<Integer, PerformFacilitator> sThreads = new HashMap<>();
    private static JSONObject                  sConfig   = new JSONObject();
    private static JSONObject                  sBoot     = new JSONObject();
    private static PerformFacilitator          sFacilitator;
    private static String                      sBasePath;
    private static String                      sSharedPath = "";
    private static int                         sNext     = 1;
    private static int                         sQandA    = -1;
    private static boolean                     sSignedIn;
    private static boolean                     sTurn;
    private static boolean                     sDirty;

    /** @param pSignalHandler Never called: the stand-in raises no signals. */
    public CoreMod(SignalHandler pSignalHandler)
    {
    }

    // ---------------------------------------------------------------- lifecycle and threading

    /** Open the store in basePath (store.db) unless it is open already, and set the shared "DropBox" folder. */
    public void initialize(String pBasePath, String pSharedPath)
    {
        synchronized (LOCK)
        {
            if (!pBasePath.equals(sBasePath))
            {
                deinitialize();
                sBasePath = pBasePath;
                load();
            }
            sSharedPath = pSharedPath;
            Integer stDropBox = sBound.get("dropbox");
            if (stDropBox != null)
            {
                put(stDropBox, 265, pSharedPath);
            }
        }
    }

    /** Start the engine with the product identity; turns are asked for through pFacilitator. */
    public void start(int pAppType, String pBootParameters, PerformFacilitator pFacilitator)
    {
        synchronized (LOCK)
        {
            try
            {
                sBoot = new JSONObject(pBootParameters);
            }
            catch (JSONException pE)
            {
                Log.e(pE);
            }
            sFacilitator = pFacilitator;
            for (Item aItem : children(-1, BOUND))
            {
                apply(aItem, sBoot.toString());
            }
            Log.d("CoreMod", "started, app type " + pAppType);
            if (!sQueue.isEmpty() || sDirty)
            {
                turn();
            }
        }
    }

    public void stop()
    {
        synchronized (LOCK)
        {
            sFacilitator = null;
            sTurn = false;
        }
    }

    /** Save the store and drop everything; the next initialize() reads it back. */
    public void deinitialize()
    {
        synchronized (LOCK)
        {
            save();
            sItems.clear();
            sBound.clear();
            sClass.clear();
            sTouched.clear();
            sQueue.clear();
            sWindows.clear();
            sThreads.clear();
            sConfig = new JSONObject();
            sBasePath = null;
            sSignedIn = false;
            sQandA = -1;
        }
    }

    /** Run queued work and deliver queued notifications on the calling thread. */
    public void perform(int pContext)
    {
        List<Object[]> stBatch;
        synchronized (LOCK)
        {
            refresh();
            stBatch = new ArrayList<>(sQueue);
            sQueue.clear();
            sTurn = false;
            if (sDirty)
            {
                save();
            }
        }
        for (Object[] aJob : stBatch)
        {
            if (aJob[0] instanceof Runnable)
            {
                synchronized (LOCK)
                {
                    ((Runnable) aJob[0]).run();
                }
            }
            else
            {
                ((Notifiable) aJob[0]).onNotification((Integer) aJob[1], (Integer) aJob[2], (Integer) aJob[3], (Integer) aJob[4]);
            }
        }
    }

    public void registerThread(int pToken, PerformFacilitator pFacilitator)
    {
        synchronized (LOCK)
        {
            sThreads.put(pToken, pFacilitator);
        }
    }

    public void unregisterThread(int pToken)
    {
        synchronized (LOCK)
        {
            sThreads.remove(pToken);
        }
    }

    public void breakMe(String pMessage, int pId, boolean pIsFatal)
    {
        Log.e("CoreMod", "break " + pId + (pIsFatal ? " (fatal): " : ": ") + pMessage);
    }

    public void hello(String pMessage)
    {
        Log.d("CoreMod", "hello " + pMessage);
    }

    /** Log writes each line through at once, so there is nothing left to flush. */
    public void flushLogging()
    {
        Log.d("CoreMod", "flushLogging");
    }

    /** Keep a localised text (ids 0-9) the engine shows to students. */
    public void registerString(int pId, String pText)
    {
        synchronized (LOCK)
        {
            sStrings.put(pId, pText);
        }
    }

    /** 0 user, 1 device, 2 operator, 3 product, 4 product short name, 5 host name; "" when unknown. */
    public String name(int pWhich)
    {
        switch (pWhich)
        {
            case 0:
                return toStr(boundTag("user", 19), "");
            case 1:
                return Build.MODEL == null ? "" : Build.MODEL;
            case 2:
                return toStr(boundTag("tutor", 254), "");
            case 3:
                return sBoot.optString("ProductName", "");
            case 4:
                return sBoot.optString("ProductShortname", "");
            case 5:
                return Build.DEVICE == null ? "" : Build.DEVICE;
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------- named singletons

    /**
     * The object bound to a name, created on first use; pNotifiable (may be null) replaces the
     * previous one. "DropBox" carries the shared path (265), "Productization" the product code (75),
     * "Licensing" the licence version (419); every one carries the product identity tags.
     */
    public int bind(String pName, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            String stKey = pName.toLowerCase(Locale.US);
            Item stItem = item(sBound.containsKey(stKey) ? sBound.get(stKey) : -1);
            if (stItem == null)
            {
                stItem = create(BOUND, 0, 0, null);
                stItem.mShown = new ArrayList<>();
                sBound.put(stKey, stItem.mToken);
                apply(stItem, sBoot.toString());
                if (stKey.equals("dropbox"))
                {
                    stItem.mTags.put(265, sSharedPath);
                }
                else if (stKey.equals("licensing"))
                {
                    stItem.mTags.put(419, toInt(sBoot.opt("LicenceVersion"), 0));
                }
                changed(stItem);
            }
            if (pNotifiable != null)
            {
                stItem.mNotifiable = pNotifiable;
            }
            return stItem.mToken;
        }
    }

    /** Stop notifying the bound object's Notifiable; the object and its tags stay. */
    public void unbind(int pToken)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            if (stItem != null && stItem.mKind == BOUND)
            {
                stItem.mNotifiable = null;
            }
        }
    }

    // ---------------------------------------------------------------- nodes

    /** Create an uncommitted node under pParent; JSON keys become tags (Name 13, Address 15, Transport 17). */
    public int addNode(int pParent, String pJson)
    {
        synchronized (LOCK)
        {
            Item stNode = create(NODE, 0, pParent, null);
            apply(stNode, pJson);
            return stNode.mToken;
        }
    }

    /** Make a node persistent; it joins the stored computers (list 2). */
    public void commitNode(int pNode)
    {
        synchronized (LOCK)
        {
            Item stNode = item(pNode);
            if (stNode != null && stNode.mKind == NODE)
            {
                stNode.mCommitted = true;
                changed(stNode);
            }
        }
    }

    /** Delete a node, its children and its session, and take it out of every group and list. */
    public void removeNode(int pNode)
    {
        synchronized (LOCK)
        {
            Item stNode = item(pNode);
            if (stNode == null || stNode.mKind != NODE)
            {
                return;
            }
            for (Item aItem : new ArrayList<>(sItems.values()))
            {
                if (aItem.mParent == pNode && (aItem.mKind == NODE || aItem.mKind == SESSION))
                {
                    if (aItem.mKind == NODE)
                    {
                        removeNode(aItem.mToken);
                    }
                    else
                    {
                        remove(aItem);
                    }
                }
                if (aItem.mMembers.remove(Integer.valueOf(pNode)))
                {
                    changed(aItem);
                }
            }
            sClass.remove(Integer.valueOf(pNode));
            remove(stNode);
        }
    }

    /** The child of pParent with that name (tag 13, any case); -1 if none. */
    public int getNode(int pParent, String pChildName)
    {
        synchronized (LOCK)
        {
            for (Item aItem : sItems.values())
            {
                if (aItem.mKind == NODE && aItem.mParent == pParent && pChildName.equalsIgnoreCase(toStr(aItem.mTags.get(13), null)))
                {
                    return aItem.mToken;
                }
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------- tagged values

    public int getTaggedInt(int pToken, int pTag, int pDefault)
    {
        return toInt(tag(pToken, pTag), pDefault);
    }

    public String getTaggedString(int pToken, int pTag, String pDefault)
    {
        return toStr(tag(pToken, pTag), pDefault);
    }

    public boolean getTaggedBool(int pToken, int pTag, boolean pDefault)
    {
        return toBool(tag(pToken, pTag), pDefault);
    }

    public byte[] getTaggedBlob(int pToken, int pTag, byte[] pDefault)
    {
        Object stValue = tag(pToken, pTag);
        return stValue instanceof byte[] ? (byte[]) stValue : pDefault;
    }

    public long getTaggedLongAt(int pToken, int pTag, int pIndex, int pDefault)
    {
        Object stValue = tagAt(pToken, pTag, pIndex);
        return stValue instanceof Number ? ((Number) stValue).longValue() : toInt(stValue, pDefault);
    }

    public int getTaggedIntAt(int pToken, int pTag, int pIndex, int pDefault)
    {
        return toInt(tagAt(pToken, pTag, pIndex), pDefault);
    }

    public boolean getTaggedBoolAt(int pToken, int pTag, int pIndex, boolean pDefault)
    {
        return toBool(tagAt(pToken, pTag, pIndex), pDefault);
    }

    public String getTaggedStringAt(int pToken, int pTag, int pIndex, String pDefault)
    {
        return toStr(tagAt(pToken, pTag, pIndex), pDefault);
    }

    public void setTaggedInt(int pToken, int pTag, int pValue)
    {
        put(pToken, pTag, pValue);
    }

    public void setTaggedString(int pToken, int pTag, String pValue)
    {
        put(pToken, pTag, pValue);
    }

    public void setTaggedBool(int pToken, int pTag, boolean pValue)
    {
        put(pToken, pTag, pValue);
    }

    public void setTaggedBlob(int pToken, int pTag, byte[] pValue)
    {
        put(pToken, pTag, pValue);
    }

    // ---------------------------------------------------------------- configuration (persisted)

    public int getConfigInt(String pApp, String pKey, int pDefault)
    {
        return toInt(config(pApp, pKey), pDefault);
    }

    public String getConfigString(String pApp, String pKey, String pDefault)
    {
        return toStr(config(pApp, pKey), pDefault);
    }

    public boolean getConfigBool(String pApp, String pKey, boolean pDefault)
    {
        return toBool(config(pApp, pKey), pDefault);
    }

    public void setConfigInt(String pApp, String pKey, int pValue)
    {
        setConfig(pApp, pKey, pValue);
    }

    public void setConfigString(String pApp, String pKey, String pValue)
    {
        setConfig(pApp, pKey, pValue);
    }

    public void setConfigBool(String pApp, String pKey, boolean pValue)
    {
        setConfig(pApp, pKey, pValue);
    }

    // ---------------------------------------------------------------- finds (network browsing)

    public int createFind(int pNode, int pTag, String pCanonicalName, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stFind = create(FIND, pTag, pNode, pNotifiable);
            stFind.mTags.put(13, pCanonicalName);
            return stFind.mToken;
        }
    }

    /** Browse: status 1 (started), then on the next turn 2 (completed) with every computer that answers. */
    public void find(int pFind, int pAround)
    {
        synchronized (LOCK)
        {
            final Item stFind = item(pFind);
            if (stFind == null)
            {
                return;
            }
            stFind.mStatus = 1;
            later(new Runnable()
            {
                @Override
                public void run()
                {
                    stFind.mMembers.clear();
                    for (int aNode : sClass)
                    {
                        if (item(aNode).mStatus == 1)
                        {
                            stFind.mMembers.add(aNode);
                        }
                    }
                    stFind.mStatus = 2;
                    tell(stFind, 5, 0, 2, stFind.mMembers.size());
                }
            });
        }
    }

    /** The computers found, as tokens (Integer) or as the value of the keyName tag (String). */
    public Object[] enumFind(int pFind, int pStatus, int pAround, String pKeyName, Class pElementType)
    {
        synchronized (LOCK)
        {
            Item stFind = item(pFind);
            Integer stTag = pKeyName == null ? null : TAGS.get(pKeyName.toLowerCase(Locale.US));
            return elements(stFind == null ? new ArrayList<Integer>() : stFind.mMembers, pElementType, stTag == null ? 13 : stTag);
        }
    }

    public void closeFind(int pFind)
    {
        close(pFind);
    }

    public int getFindStatus(int pFind)
    {
        return status(pFind, 0);
    }

    // ---------------------------------------------------------------- sessions

    /** A new session (status 1) to the node; it replaces the node's previous session. */
    public int createSession(int pNode, int pType, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stNode = item(pNode);
            if (stNode == null || stNode.mKind != NODE)
            {
                return -1;
            }
            Item stSession = create(SESSION, pType, pNode, pNotifiable);
            apply(stSession, pCaption);
            stNode.mSession = stSession.mToken;
            setStatus(stSession, 1);
            return stSession.mToken;
        }
    }

    /** Take on the session a student opened to this node: pNotifiable receives its notifications from now on. */
    public int acceptSession(int pNode, int pType, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stSession = liveSession(pNode);
            if (stSession == null)
            {
                return -1;
            }
            stSession.mNotifiable = pNotifiable;
            return stSession.mToken;
        }
    }

    /** Refuse the session a student opened to this node (status 10). */
    public int rejectSession(int pNode, int pType, String pCaption)
    {
        synchronized (LOCK)
        {
            Item stSession = liveSession(pNode);
            if (stSession == null)
            {
                return -1;
            }
            stSession.mTags.put(59, pCaption);
            setStatus(stSession, 10);
            return 0;
        }
    }

    public void closeSession(int pSession)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession != null && stSession.mKind == SESSION)
            {
                setStatus(stSession, 11);
            }
        }
    }

    /** The node's session if it is of that type; -1 otherwise. */
    public int findSession(int pNode, int pType, String pCaption)
    {
        synchronized (LOCK)
        {
            Item stSession = item(getSessionForNode(pNode));
            return stSession != null && stSession.mType == pType ? stSession.mToken : -1;
        }
    }

    /** States as kSession* (3 connected, 8 disconnected, 11 closed); 0 for an unknown session. */
    public int getSessionStatus(int pSession)
    {
        return status(pSession, 0);
    }

    /** Status 2 now; on the next turn 3 if the student's computer is there, else 8. */
    public void connectSession(int pSession)
    {
        synchronized (LOCK)
        {
            final Item stSession = item(pSession);
            if (stSession == null || stSession.mKind != SESSION)
            {
                return;
            }
            setStatus(stSession, 2);
            later(new Runnable()
            {
                @Override
                public void run()
                {
                    if (stSession.mStatus == 2)
                    {
                        setStatus(stSession, item(stSession.mParent) != null && item(stSession.mParent).mStatus == 1 ? 3 : 8);
                    }
                }
            });
        }
    }

    public void disconnectSession(int pSession)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession != null && stSession.mKind == SESSION)
            {
                record("disconnect", pSession, "");
                setStatus(stSession, 8);
            }
        }
    }

    /** The node's latest session, even a closed one; -1 when it never had one. */
    public int getSessionForNode(int pNode)
    {
        synchronized (LOCK)
        {
            Item stNode = item(pNode);
            return stNode != null && item(stNode.mSession) != null ? stNode.mSession : -1;
        }
    }

    public int getNodeForSession(int pSession)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            return stSession != null && stSession.mKind == SESSION ? stSession.mParent : -1;
        }
    }

    /** Push the session's tags (lock 224-226, blank 223 ...) to the student, with a notification code for it. */
    public void update(int pSession, int pNotification)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession != null)
            {
                JSONObject stTags = tags(stSession);
                try
                {
                    stTags.put("Notification", pNotification);
                }
                catch (JSONException pE)
                {
                    Log.e(pE);
                }
                record("update", pSession, stTags.toString());
            }
        }
    }

    public boolean isSessionChatting(int pSession)
    {
        synchronized (LOCK)
        {
            for (Item aItem : sItems.values())
            {
                if (aItem.mKind == CHAT && aItem.mNotifiable != null && aItem.mMembers.contains(pSession))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isSessionViewing(int pSession)
    {
        synchronized (LOCK)
        {
            for (Item aItem : sItems.values())
            {
                if (aItem.mKind == VIEW && aItem.mStatus == 3 && aItem.mSession == pSession)
                {
                    return true;
                }
            }
            return false;
        }
    }

    public void updateMode(int pSession)
    {
        record("mode", pSession, toStr(tag(pSession, 36), ""));
    }

    /** A text message to the student ({"Message", "Timeout"}). */
    public void message(int pSession, String pJson)
    {
        record("message", pSession, pJson);
    }

    public void requestToChat(int pSession)
    {
        record("chatRequest", pSession, "");
    }

    /** Command 2 (reward) adds {"RewardChange": n} to tag 316 at once, never below 0, and notifies 43. */
    public void sendSessionCommand(int pSession, int pCommand, String pJson)
    {
        synchronized (LOCK)
        {
            record(pCommand == 2 ? "reward" : "command" + pCommand, pSession, pJson);
            Item stSession = item(pSession);
            if (pCommand == 2 && stSession != null)
            {
                try
                {
                    reward(stSession, new JSONObject(pJson).optInt("RewardChange", 0));
                }
                catch (JSONException pE)
                {
                    Log.e(pE);
                }
            }
        }
    }

    /** Type 1 opens a URL ({"URL"}) at the student. */
    public void sendQuickLaunchItem(int pType, String pJson, int pSession)
    {
        record(pType == 1 ? "url" : "launch" + pType, pSession, pJson);
    }

    public void invokeAction(int pSession, String pAction)
    {
        record("action", pSession, pAction);
    }

    // ---------------------------------------------------------------- chats

    /** A new chat started here ({"ChatTopic"}); members join when invited. */
    public int createChat(int pUserNode, String pJson, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stChat = create(CHAT, 0, pUserNode, pNotifiable);
            apply(stChat, pJson);
            return stChat.mToken;
        }
    }

    /** Take on a chat a student offered ({"Session", "ChatID"}); -1 if there is no such offer. */
    public int acceptChat(int pUserNode, String pJson, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stChat;
            try
            {
                stChat = item(new JSONObject(pJson).optInt("ChatID", -1));
            }
            catch (JSONException pE)
            {
                Log.e(pE);
                return -1;
            }
            if (stChat == null || stChat.mKind != CHAT)
            {
                return -1;
            }
            stChat.mNotifiable = pNotifiable;
            record("chatAccept", toInt(stChat.mTags.get(21), -1), "");
            if (!stChat.mLines.isEmpty())
            {
                tell(stChat, 1, 0, 0, toInt(stChat.mTags.get(21), -1));
            }
            return stChat.mToken;
        }
    }

    public void rejectChat(int pChat, String pReason)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            if (stChat != null && stChat.mKind == CHAT)
            {
                record("chatReject", toInt(stChat.mTags.get(21), -1), pReason);
                remove(stChat);
            }
        }
    }

    /** End the chat for every member. The closing chat is not told (it is the one closing). */
    public void closeChat(int pChat)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            if (stChat != null && stChat.mKind == CHAT)
            {
                for (int aSession : stChat.mMembers)
                {
                    record("chatClose", aSession, "");
                }
                remove(stChat);
            }
        }
    }

    /** On the next turn a connected session joins and the chat is told 2 (extra = session). */
    public void inviteToChat(int pChat, final int pSession)
    {
        synchronized (LOCK)
        {
            final Item stChat = item(pChat);
            if (stChat == null || stChat.mKind != CHAT)
            {
                return;
            }
            record("chatInvite", pSession, toStr(stChat.mTags.get(155), ""));
            later(new Runnable()
            {
                @Override
                public void run()
                {
                    if (sItems.containsKey(stChat.mToken) && status(pSession, 0) == 3 && !stChat.mMembers.contains(pSession))
                    {
                        stChat.mMembers.add(pSession);
                        tell(stChat, 2, 0, 0, pSession);
                    }
                }
            });
        }
    }

    /** The session leaves the chat; the caller has already dropped it, so no 3 is sent back. */
    public void ejectFromChat(int pChat, int pSession)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            if (stChat != null && stChat.mMembers.remove(Integer.valueOf(pSession)))
            {
                record("chatEject", pSession, "");
            }
        }
    }

    public void ejectAllFromChat(int pChat)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            if (stChat == null)
            {
                return;
            }
            for (int aSession : stChat.mMembers)
            {
                record("chatEject", aSession, "");
                tell(stChat, 3, 0, 0, aSession);
            }
            stChat.mMembers.clear();
        }
    }

    /** One chat line to every member. */
    public void sendChat(int pChat, String pText)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            if (stChat != null)
            {
                for (int aSession : stChat.mMembers)
                {
                    record("chat", aSession, pText);
                }
            }
        }
    }

    /** The unread lines from pSession (-1 any) as ChatElements of pElementType; they are read afterwards. */
    public Object[] receiveChat(int pChat, int pSession, Class pElementType)
    {
        synchronized (LOCK)
        {
            Item stChat = item(pChat);
            List<Object[]> stLines = new ArrayList<>();
            if (stChat != null)
            {
                for (Iterator<Object[]> aIt = stChat.mLines.iterator(); aIt.hasNext(); )
                {
                    Object[] aLine = aIt.next();
                    if (pSession == -1 || (Integer) aLine[2] == pSession)
                    {
                        stLines.add(aLine);
                        aIt.remove();
                    }
                }
            }
            Object[] stElements = (Object[]) Array.newInstance(pElementType, stLines.size());
            for (int aIndex = 0; aIndex < stElements.length; ++aIndex)
            {
                stElements[aIndex] = new ChatElement((String) stLines.get(aIndex)[0], (String) stLines.get(aIndex)[1], false);
            }
            return stElements;
        }
    }

    /** The member behind a chat notification: the student's name and session. */
    public Object getChatNotificationData(int pChat, int pSession, Class pElementType)
    {
        synchronized (LOCK)
        {
            return new ChatMemberData(pSession == -1 ? name(0) : displayName(item(pSession)), pSession);
        }
    }

    // ---------------------------------------------------------------- views (remote screen)

    /** A view of the node's (or session's) screen, status 1; tags 180/181 give the remote size, 216 its monitors. */
    public int createView(int pNode, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stView = create(VIEW, 0, pNode, pNotifiable);
            Item stOwner = item(pNode);
            stView.mSession = stOwner != null && stOwner.mKind == SESSION ? pNode : getSessionForNode(pNode);
            apply(stView, pCaption);
            stView.mTags.put(180, toInt(tag(stView.mSession, 180), 1024));
            stView.mTags.put(181, toInt(tag(stView.mSession, 181), 640));
            stView.mTags.put(37, 1f);
            stView.mTags.put(38, 0f);
            stView.mTags.put(39, 0f);
            stView.mTags.put(216, toInt(tag(stView.mSession, 216), 1));
            stView.mTags.put(217, 0);
            stView.mStatus = 1;
            return stView.mToken;
        }
    }

    public int acceptView(int pNode, String pCaption, Notifiable pNotifiable)
    {
        return createView(pNode, pCaption, pNotifiable);
    }

    public void closeView(int pView)
    {
        close(pView);
    }

    /** Status 3; 6 is sent, and again whenever the student or the view's placing changes. */
    public void attachView(int pView, int pWindowId)
    {
        attach(pView, pWindowId, 3);
    }

    public void detachView(int pView)
    {
        setItemStatus(pView, 4);
    }

    public int getViewStatus(int pView)
    {
        return status(pView, 0);
    }

    /**
     * Draw the view into the current GL context (the renderer's): black round the remote screen,
     * which is a plain frame in the student's colour, placed by the view's scale and position over
     * the surface (tags 34/35).
     */
    public void updateView(int pView)
    {
        int stHeight;
        float[] stScreen;
        int stColour;
        synchronized (LOCK)
        {
            Item stView = item(pView);
            if (stView == null || stView.mKind != VIEW)
            {
                return;
            }
            float[] stPerPx = perPx(stView);
            float stScale = toFloat(stView.mTags.get(37), 1f);
            stHeight = toInt(stView.mTags.get(35), toInt(stView.mTags.get(181), 640));
            stScreen = new float[] {toInt(stView.mTags.get(34), toInt(stView.mTags.get(180), 1024)),
                    -toFloat(stView.mTags.get(38), 0f) * stScale / stPerPx[0], -toFloat(stView.mTags.get(39), 0f) * stScale / stPerPx[1],
                    toInt(stView.mTags.get(180), 1024) * stScale / stPerPx[0], toInt(stView.mTags.get(181), 640) * stScale / stPerPx[1],
                    Math.max(1f, 2f * stScale / stPerPx[0])};
            stColour = colour(item(stView.mSession));
        }
        GLES20.glViewport(0, 0, (int) stScreen[0], stHeight);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        fill(stHeight, 0, 0, stScreen[0], stHeight, 0x000000);
        fill(stHeight, stScreen[1], stScreen[2], stScreen[3], stScreen[4], 0xFFFFFF);
        fill(stHeight, stScreen[1] + stScreen[5], stScreen[2] + stScreen[5], stScreen[3] - 2 * stScreen[5], stScreen[4] - 2 * stScreen[5], stColour);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /** Back to the whole remote screen. */
    public void refitView(int pView)
    {
        setViewScale(pView, 1f, 0f, 0f);
    }

    /**
     * Zoom to pScale (1 = the whole remote screen fitted to the surface, up to 4) keeping the remote
     * point under (pX, pY) surface px where it is. Tags 37 scale, 38/39 remote top-left; the surface
     * size is tags 34/35 (the remote size when not set).
     */
    public void setViewScale(int pView, float pScale, float pX, float pY)
    {
        synchronized (LOCK)
        {
            Item stView = item(pView);
            if (stView == null || stView.mKind != VIEW)
            {
                return;
            }
            float stOld = toFloat(stView.mTags.get(37), 1f);
            float stNew = Math.max(1f, Math.min(4f, pScale));
            float[] stPerPx = perPx(stView);
            stView.mTags.put(37, stNew);
            position(stView, toFloat(stView.mTags.get(38), 0f) + pX * stPerPx[0] * (1f / stOld - 1f / stNew),
                    toFloat(stView.mTags.get(39), 0f) + pY * stPerPx[1] * (1f / stOld - 1f / stNew));
        }
    }

    /** Move the picture the way the fingers moved, kept inside its edges. */
    public void moveViewPosition(int pView, float pDeltaX, float pDeltaY)
    {
        moveView(pView, pDeltaX, pDeltaY);
    }

    /** Returns the remote px actually moved. */
    public int moveViewByXDelta(int pView, float pDeltaX)
    {
        return moveView(pView, pDeltaX, 0f)[0];
    }

    public int moveViewByYDelta(int pView, float pDeltaY)
    {
        return moveView(pView, 0f, pDeltaY)[1];
    }

    /** The object attached to a window; -1 if none. */
    public int getAttachedObject(int pWindowHandle, String pKey, String pDefault)
    {
        synchronized (LOCK)
        {
            Integer stToken = sWindows.get(pWindowHandle);
            return stToken == null ? -1 : stToken;
        }
    }

    // ---------------------------------------------------------------- HCI (input to the student)

    /** An input device on a session or view (pHci); keys and clicks go to that session's student. */
    public int createHciDevice(int pHci, String pInit, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stDevice = create(OTHER, 0, pHci, pNotifiable);
            Item stOwner = item(pHci);
            stDevice.mSession = stOwner == null ? -1 : stOwner.mKind == SESSION ? pHci : stOwner.mSession;
            apply(stDevice, pInit);
            return stDevice.mToken;
        }
    }

    public void closeHciDevice(int pHci)
    {
        close(pHci);
    }

    public void attachHciDevice(int pHci, int pWindow)
    {
        attach(pHci, pWindow, 2);
    }

    public void detachHciDevice(int pHci)
    {
        setItemStatus(pHci, 4);
    }

    public void sendKey(int pHci, int pKeyCode, boolean pDown)
    {
        input(pHci, "key", pKeyCode + (pDown ? " down" : " up"));
    }

    public void sendChar(int pHci, char pChar)
    {
        input(pHci, "char", String.valueOf(pChar));
    }

    /**
     * Move the pointer with these buttons down. On a view's device (x, y) are surface px, mapped
     * through the view's scale and position to the remote screen. Tags 172-174 keep buttons and
     * position; a change of buttons reaches the student.
     */
    public void sendMouseMove(int pHci, int pX, int pY, int pButtons)
    {
        synchronized (LOCK)
        {
            Item stDevice = item(pHci);
            if (stDevice == null)
            {
                return;
            }
            Item stView = item(stDevice.mParent);
            float[] stPerPx = stView != null && stView.mKind == VIEW ? perPx(stView) : new float[] {1f, 1f};
            float stScale = stView != null && stView.mKind == VIEW ? toFloat(stView.mTags.get(37), 1f) : 1f;
            int stX = Math.round((stView == null ? 0f : toFloat(stView.mTags.get(38), 0f)) + pX * stPerPx[0] / stScale);
            int stY = Math.round((stView == null ? 0f : toFloat(stView.mTags.get(39), 0f)) + pY * stPerPx[1] / stScale);
            boolean stButtonsChanged = toInt(stDevice.mTags.get(172), 0) != pButtons;
            stDevice.mTags.put(172, pButtons);
            stDevice.mTags.put(173, stX);
            stDevice.mTags.put(174, stY);
            if (stButtonsChanged)
            {
                record("mouse", stDevice.mSession, stX + "," + stY + "," + pButtons);
            }
        }
    }

    /** A click at remote (pX, pY); -1, -1 clicks at the current pointer position. */
    public void sendMouseClickAt(int pHci, int pX, int pY, int pButtons)
    {
        synchronized (LOCK)
        {
            if (pX != -1 || pY != -1)
            {
                put(pHci, 173, pX);
                put(pHci, 174, pY);
            }
            input(pHci, "click", toInt(tag(pHci, 173), 0) + "," + toInt(tag(pHci, 174), 0) + "," + pButtons);
        }
    }

    public void sendMouseWheel(int pHci, int pDelta)
    {
        input(pHci, "wheel", String.valueOf(pDelta));
    }

    // ---------------------------------------------------------------- lists

    /**
     * A live list of type pListType on pNode: 1 computers with a session, 2 stored computers,
     * 6 groups of a room, 8 members of a group, 10/11/13 Q&A students, teams and results, 14
     * students of the signed-in room, 16 active transfers (none). Changes notify 10 added,
     * 12 removed, 13 updated (context = position, extra = token), 8 emptied, 9 reordered.
     */
    public int createList(int pNode, int pListType, String pObjectNames, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stList = create(LIST, pListType, pNode, pNotifiable);
            stList.mShown = contents(stList);
            return stList.mToken;
        }
    }

    public int acceptList(int pNode, int pListType, String pNames, Notifiable pNotifiable)
    {
        return createList(pNode, pListType, pNames, pNotifiable);
    }

    public void rejectList(int pNode, int pListType, String pNames)
    {
        Log.d("CoreMod", "rejectList " + pListType + " on " + pNode);
    }

    public void closeList(int pList)
    {
        close(pList);
    }

    /** Number of entries of a list, group (its members) or container (its child nodes and groups). */
    public int getListSize(int pList, int pNode)
    {
        synchronized (LOCK)
        {
            Item stList = item(pList);
            return stList == null ? 0 : contents(stList).size();
        }
    }

    /** Token at an index; -1 when there is none. */
    public int getListedNode(int pList, int pIndex)
    {
        synchronized (LOCK)
        {
            Item stList = item(pList);
            List<Integer> stTokens = stList == null ? new ArrayList<Integer>() : contents(stList);
            return pIndex >= 0 && pIndex < stTokens.size() ? stTokens.get(pIndex) : -1;
        }
    }

    /** The entries from pIndex on, as tokens (Integer) or names (String). */
    public Object[] enumList(int pList, int pNode, int pIndex, Class pElementType)
    {
        synchronized (LOCK)
        {
            Item stList = item(pList);
            List<Integer> stTokens = stList == null ? new ArrayList<Integer>() : contents(stList);
            return elements(stTokens.subList(Math.min(Math.max(pIndex, 0), stTokens.size()), stTokens.size()), pElementType, 13);
        }
    }

    // ---------------------------------------------------------------- rooms and groups (persisted)

    /**
     * {"Name": n} makes a room under the "Groups" object; {"Name": n, "Room": r} a group of room r,
     * or a team when r is a Q&A (kept in memory only).
     */
    public int addGroup(String pJson, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stGroup = create(GROUP, 0, 0, pNotifiable);
            apply(stGroup, pJson);
            Item stRoom = item(toInt(stGroup.mTags.get(65), -1));
            stGroup.mParent = stRoom != null && (stRoom.mKind == GROUP || stRoom.mKind == QANDA) ? stRoom.mToken : bind("Groups", null);
            stGroup.mShown = new ArrayList<>();
            changed(stGroup);
            return stGroup.mToken;
        }
    }

    /** Delete a room or group, and a room's groups. */
    public void removeGroup(int pGroup)
    {
        synchronized (LOCK)
        {
            Item stGroup = item(pGroup);
            if (stGroup == null || stGroup.mKind != GROUP)
            {
                return;
            }
            for (Item aItem : new ArrayList<>(sItems.values()))
            {
                if (aItem.mKind == GROUP && aItem.mParent == pGroup)
                {
                    removeGroup(aItem.mToken);
                }
            }
            remove(stGroup);
        }
    }

    public void groupNode(int pGroup, int pNode)
    {
        synchronized (LOCK)
        {
            Item stGroup = item(pGroup);
            if (stGroup != null && item(pNode) != null && !stGroup.mMembers.contains(pNode))
            {
                stGroup.mMembers.add(pNode);
                changed(stGroup);
            }
        }
    }

    public void degroupNode(int pGroup, int pNode)
    {
        synchronized (LOCK)
        {
            Item stGroup = item(pGroup);
            if (stGroup != null && stGroup.mMembers.remove(Integer.valueOf(pNode)))
            {
                changed(stGroup);
            }
        }
    }

    // ---------------------------------------------------------------- tutor

    /** Sign in, announced under the room's name: the class fills list 14, every computer there connected. */
    public void signInTutor(String pRoomName)
    {
        synchronized (LOCK)
        {
            sSignedIn = true;
            record("signIn", -1, pRoomName);
            rejoin();
            turn();
        }
    }

    /** Sign out: the students' sessions close (11) while still listed, then list 14 empties. */
    public void signOutTutor()
    {
        synchronized (LOCK)
        {
            record("signOut", -1, "");
            for (int aNode : sClass)
            {
                Item stSession = liveSession(aNode);
                if (stSession != null)
                {
                    setStatus(stSession, 11);
                }
            }
            later(new Runnable()
            {
                @Override
                public void run()
                {
                    sSignedIn = false;
                    turn();
                }
            });
        }
    }

    /** Call the room again: every student's computer that is there connects (again). */
    public void refreshTutor()
    {
        synchronized (LOCK)
        {
            record("refresh", -1, "");
            rejoin();
        }
    }

    /** Student-app call; this engine is the tutor's, so it is only logged. */
    public void signInStudent(String pPassword)
    {
        Log.d("CoreMod", "signInStudent ignored by the tutor engine");
    }

    public void signOutStudent()
    {
        Log.d("CoreMod", "signOutStudent ignored by the tutor engine");
    }

    public void respondToSurvey(int pFetchType, int pBackupId, String pPassword)
    {
        Log.d("CoreMod", "respondToSurvey ignored by the tutor engine");
    }

    /** The stored key of a password (hex SHA-256). */
    public String encryptPassword(String pPassword)
    {
        return digest("SHA-256", pPassword);
    }

    /** A password in the older key form (hex MD5). */
    public String convertPassword(String pPassword)
    {
        return digest("MD5", pPassword);
    }

    public String generateUuid(boolean pWithBraces)
    {
        String stUuid = UUID.randomUUID().toString().toUpperCase(Locale.US);
        return pWithBraces ? "{" + stUuid + "}" : stUuid;
    }

    // ---------------------------------------------------------------- messaging queries

    public int createMessagingQuery(int pNode, int pCorrespondent, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stQuery = create(OTHER, 0, pNode, pNotifiable);
            apply(stQuery, pCaption);
            return stQuery.mToken;
        }
    }

    public void closeMessagingQuery(int pQuery)
    {
        close(pQuery);
    }

    /** Collect the messages sent so far; their keys are their places in SENT. */
    public void execMessagingQuery(int pQuery)
    {
        synchronized (LOCK)
        {
            Item stQuery = item(pQuery);
            if (stQuery == null)
            {
                return;
            }
            stQuery.mMembers.clear();
            synchronized (SENT)
            {
                for (int aIndex = 0; aIndex < SENT.size(); ++aIndex)
                {
                    if (SENT.get(aIndex).mKind.equals("message"))
                    {
                        stQuery.mMembers.add(aIndex);
                    }
                }
            }
            stQuery.mStatus = 2;
            tell(stQuery, 9, 0, stQuery.mMembers.size(), 0);
        }
    }

    public int getMessageCount(int pQuery)
    {
        return getListSize(pQuery, 0);
    }

    public int getMessageKey(int pQuery, int pIndex)
    {
        return getListedNode(pQuery, pIndex);
    }

    public void eraseMessage(int pQuery, int pIndex)
    {
        synchronized (LOCK)
        {
            Item stQuery = item(pQuery);
            if (stQuery != null && pIndex >= 0 && pIndex < stQuery.mMembers.size())
            {
                stQuery.mMembers.remove(pIndex);
            }
        }
    }

    public int getIndexedCount(int pQuery)
    {
        return getMessageCount(pQuery);
    }

    public int getIndexForPos(int pQuery, int pPos)
    {
        return pPos < getMessageCount(pQuery) ? pPos : -1;
    }

    public void eraseIndexed(int pQuery, int pIndex)
    {
        eraseMessage(pQuery, pIndex);
    }

    // ---------------------------------------------------------------- thumbnails

    /** A thumbnail, status 0 (ready to attach). */
    public int createThumbnail(int pUserNode, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stThumbnail = create(THUMBNAIL, 0, pUserNode, pNotifiable);
            apply(stThumbnail, pCaption);
            return stThumbnail.mToken;
        }
    }

    /**
     * Status 2: a picture of the session's screen, tag 292 RGB565 of tag 34 x tag 35 px, is made
     * now and whenever the student changes, each time notifying 36.
     */
    public void attachThumbnail(int pThumbnail, int pSession)
    {
        synchronized (LOCK)
        {
            Item stThumbnail = item(pThumbnail);
            if (stThumbnail != null && stThumbnail.mKind == THUMBNAIL)
            {
                stThumbnail.mSession = pSession;
                stThumbnail.mStatus = 2;
                render(stThumbnail);
            }
        }
    }

    public void detachThumbnail(int pThumbnail)
    {
        setItemStatus(pThumbnail, 4);
    }

    public void closeThumbnail(int pThumbnail)
    {
        close(pThumbnail);
    }

    public int getThumbnailStatus(int pThumbnail)
    {
        return status(pThumbnail, 0);
    }

    // ---------------------------------------------------------------- inventory, PIN and activity

    public int createInventory(int pNode, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stInventory = create(OTHER, 0, pNode, pNotifiable);
            apply(stInventory, pCaption);
            return stInventory.mToken;
        }
    }

    public void closeInventory(int pInventory)
    {
        close(pInventory);
    }

    /** Status 2; tag 309 holds the computer's details as JSON, and 37 is sent. */
    public void attachInventory(int pInventory, int pWindowId)
    {
        attach(pInventory, pWindowId, 2);
        refreshInventory(pInventory);
    }

    public void detachInventory(int pInventory)
    {
        setItemStatus(pInventory, 4);
    }

    public int getInventoryStatus(int pInventory)
    {
        return status(pInventory, 0);
    }

    public void refreshInventory(int pInventory)
    {
        synchronized (LOCK)
        {
            Item stInventory = item(pInventory);
            if (stInventory == null)
            {
                return;
            }
            Item stNode = item(stInventory.mParent);
            if (stNode != null && stNode.mKind == SESSION)
            {
                stNode = item(stNode.mParent);
            }
            stInventory.mTags.put(309, stNode == null ? "{}" : tags(stNode).toString());
            tell(stInventory, 37, 0, 0, stInventory.mToken);
        }
    }

    public int createPinQuery(int pNode, int pCorrespondent, String pCaption, Notifiable pNotifiable)
    {
        return createMessagingQuery(pNode, pCorrespondent, pCaption, pNotifiable);
    }

    public void closePinQuery(int pQuery)
    {
        close(pQuery);
    }

    /** Status 1, then 2 on the next turn (5 sent each time). */
    public void execPinQuery(int pQuery)
    {
        synchronized (LOCK)
        {
            final Item stQuery = item(pQuery);
            if (stQuery == null)
            {
                return;
            }
            stQuery.mStatus = 1;
            tell(stQuery, 5, 0, 1, pQuery);
            later(new Runnable()
            {
                @Override
                public void run()
                {
                    stQuery.mStatus = 2;
                    tell(stQuery, 5, 0, 2, stQuery.mToken);
                }
            });
        }
    }

    public int getPinQueryStatus(int pQuery)
    {
        return status(pQuery, 0);
    }

    public int createActivity(int pSession, int pWindowId, String pName, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stActivity = create(OTHER, 0, pSession, pNotifiable);
            stActivity.mTags.put(13, pName);
            sWindows.put(pWindowId, stActivity.mToken);
            return stActivity.mToken;
        }
    }

    public void closeActivity(int pActivity)
    {
        close(pActivity);
    }

    /** Advise the engine of a device value; kept as tag pWindowId of the object. */
    public void adviseDevice(int pToken, int pWindowId, String pValue)
    {
        put(pToken, pWindowId, pValue);
    }

    // ---------------------------------------------------------------- Q&A

    /**
     * A Q&A session, status 0. Its participants are list 10, its teams (groups whose Room is the
     * Q&A) list 11 and the participants who answered the open question, in order, list 13. The app
     * does the counting, marking, bouncing and timing; the engine stores, lists and reports answers.
     */
    public int createQandA(int pNode, String pCaption, Notifiable pNotifiable)
    {
        synchronized (LOCK)
        {
            Item stQandA = create(QANDA, 0, pNode, pNotifiable);
            apply(stQandA, pCaption);
            sQandA = stQandA.mToken;
            return sQandA;
        }
    }

    public int acceptQandA(int pNode, String pCaption, Notifiable pNotifiable)
    {
        return createQandA(pNode, pCaption, pNotifiable);
    }

    public void rejectQandA(int pNode, String pError)
    {
        Log.d("CoreMod", "rejectQandA " + pNode + ": " + pError);
    }

    /** Close the Q&A with its participants and teams. */
    public void closeQandA(int pQandA)
    {
        synchronized (LOCK)
        {
            for (Item aItem : new ArrayList<>(sItems.values()))
            {
                if (aItem.mParent == pQandA && (aItem.mKind == PARTICIPANT || aItem.mKind == GROUP))
                {
                    remove(aItem);
                }
            }
            close(pQandA);
        }
    }

    public void attachQandA(int pQandA, int pWindowId)
    {
        synchronized (LOCK)
        {
            sWindows.put(pWindowId, pQandA);
        }
    }

    public void detachQandA(int pQandA)
    {
        synchronized (LOCK)
        {
            sWindows.values().remove(pQandA);
        }
    }

    /** 0 ended, 1 running, 2 question open to answers. */
    public int getQandAStatus(int pQandA)
    {
        return status(pQandA, 0);
    }

    /** The command's JSON keys become the Q&A's tags; every participant is sent it. */
    public void sendQandACommand(int pQandA, int pCommand, String pData)
    {
        synchronized (LOCK)
        {
            Item stQandA = item(pQandA);
            if (stQandA != null)
            {
                apply(stQandA, pData);
                changed(stQandA);
                toParticipants(stQandA, "qanda" + pCommand, pData);
            }
        }
    }

    public void sendSelectGroupResponse(int pQandA, String pError)
    {
        record("qandaGroup", -1, pError);
    }

    /** All participants leave list 10. */
    public void resetEnrolledStudentsForQandA(int pQandA)
    {
        synchronized (LOCK)
        {
            for (Item aParticipant : children(pQandA, PARTICIPANT))
            {
                remove(aParticipant);
            }
        }
    }

    /** A participant (its own token, tag 21 = the session) joins list 10; a session enrolled already keeps its one. */
    public void enrolStudentForQandA(int pQandA, int pSession)
    {
        synchronized (LOCK)
        {
            if (item(pQandA) != null && participant(pQandA, pSession) == null)
            {
                Item stParticipant = create(PARTICIPANT, 0, pQandA, null);
                stParticipant.mSession = pSession;
                stParticipant.mTags.put(21, pSession);
            }
        }
    }

    public void startQandAMode(int pQandA, int pBounceMode)
    {
        setItemStatus(pQandA, 1);
        record("qandaStart", -1, String.valueOf(pBounceMode));
    }

    /** Open the question to answers (status 2) and forget who answered. */
    public void startQuestion(int pQandA)
    {
        synchronized (LOCK)
        {
            Item stQandA = item(pQandA);
            if (stQandA != null)
            {
                stQandA.mStatus = 2;
                stQandA.mMembers.clear();
                changed(stQandA);
                toParticipants(stQandA, "question", "");
            }
        }
    }

    public void markStudent(int pQandA, int pStudent, boolean pMarked)
    {
        record("mark", pStudent, String.valueOf(pMarked));
    }

    public void bounce(int pQandA)
    {
        record("bounce", -1, "");
    }

    /** Close the question (status 1); the participants stay. */
    public void nextRound(int pQandA)
    {
        setItemStatus(pQandA, 1);
        record("nextRound", -1, "");
    }

    /** Close the question and end (status 0); the participants stay. */
    public void endQandAMode(int pQandA)
    {
        setItemStatus(pQandA, 0);
        record("qandaEnd", -1, "");
    }

    // ---------------------------------------------------------------- licence

    /**
     * Keep (persist) the licence tags just written. No key is made and none is accepted: the
     * authorisation (tag 11) is never found valid, so tag 61 (result) stays 0.
     */
    public void updateLicence(int pLicence)
    {
        synchronized (LOCK)
        {
            Item stLicence = item(pLicence);
            if (stLicence != null)
            {
                stLicence.mTags.put(61, 0);
                changed(stLicence);
            }
        }
    }

    // ================================================================ student side
    // Nothing in the app calls these: a run or test calls them to act as the students' computers.

    /**
     * A student's computer comes: its node (found by name, else made and kept: tags 13, 14, 15, 19,
     * 25, 86 = 10 Android, 144 = true, screen 180/181) joins the class with a connected session
     * (status 3). The class fills list 14 while the tutor is signed in. Calling it again gives the
     * current session (a sign-in after a sign-out opens a new one).
     *
     * @return The student's session token, which the other student calls take.
     */
    public static int studentConnect(String pName)
    {
        synchronized (LOCK)
        {
            Item stNode = null;
            for (Item aNode : children(0, NODE))
            {
                if (pName.equals(aNode.mTags.get(13)))
                {
                    stNode = aNode;
                }
            }
            if (stNode == null)
            {
                stNode = create(NODE, 0, 0, null);
                String stHost = pName.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "") + "-pc";
                stNode.mTags.put(13, pName);
                stNode.mTags.put(14, stHost);
                stNode.mTags.put(15, stHost);
                stNode.mTags.put(19, pName);
                stNode.mTags.put(25, pName);
                stNode.mTags.put(86, 10);
                stNode.mTags.put(144, true);
                stNode.mTags.put(180, 1024);
                stNode.mTags.put(181, 640);
                stNode.mCommitted = true;
            }
            stNode.mStatus = 1;
            if (!sClass.contains(stNode.mToken))
            {
                sClass.add(stNode.mToken);
            }
            return join(stNode).mToken;
        }
    }

    /** The student's computer goes: it leaves its chats (3) and the session is disconnected (8); it stays listed. */
    public static void studentDisconnect(int pSession)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession == null || stSession.mKind != SESSION)
            {
                return;
            }
            for (Item aChat : children(-1, CHAT))
            {
                if (aChat.mMembers.remove(Integer.valueOf(pSession)))
                {
                    tell(aChat, 3, 0, 0, pSession);
                }
            }
            item(stSession.mParent).mStatus = 0;
            if (stSession.mStatus != 11)
            {
                setStatus(stSession, 8);
            }
        }
    }

    /** The student asks for help (pActive) or withdraws it: tags 408 and 71; 35 with extra 6 or 8. */
    public static void studentHelp(int pSession, String pText, boolean pActive)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession != null)
            {
                stSession.mTags.put(408, pActive);
                stSession.mTags.put(71, pActive ? pText : "");
                changed(stSession);
                tell(stSession, 35, 0, pSession, pActive ? 6 : 8);
            }
        }
    }

    /**
     * The student writes a chat line. In the chat the student is in, it is queued and 1 is sent;
     * otherwise the student offers a new chat: the session is told 22 (context = chat id, extra =
     * session), which ChatContainer.createChat(core, session, chatId) takes on.
     *
     * @return The chat's token.
     */
    public static int studentChat(int pSession, String pText)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession == null)
            {
                return -1;
            }
            Item stChat = null;
            for (Item aChat : children(-1, CHAT))
            {
                if (aChat.mMembers.contains(pSession))
                {
                    stChat = aChat;
                }
            }
            if (stChat == null)
            {
                stChat = create(CHAT, 0, pSession, null);
                stChat.mMembers.add(pSession);
                stChat.mTags.put(21, pSession);
                stChat.mTags.put(158, stChat.mToken);
                changed(stSession);
                tell(stSession, 22, 0, stChat.mToken, pSession);
            }
            stChat.mLines.add(new Object[] {displayName(stSession), pText, pSession});
            tell(stChat, 1, 0, 0, pSession);
            return stChat.mToken;
        }
    }

    /** The student picks survey answer pIndex (0-based): session tag 61; "Survey" is told 30 (extra = session). */
    public static void answerSurvey(int pSession, int pIndex)
    {
        synchronized (LOCK)
        {
            put(pSession, 61, pIndex);
            tellBound("survey", 30, 0, pSession);
        }
    }

    /**
     * The student fills in the register: the JSON keys given (Username, Forename, Surname,
     * Classname, StudentID, CustomField1, CustomField2) set session tags 19, 237-242;
     * "Register" is told 30 (extra = session).
     */
    public static void answerRegister(int pSession, String pJson)
    {
        synchronized (LOCK)
        {
            Item stSession = item(pSession);
            if (stSession != null)
            {
                apply(stSession, pJson);
                changed(stSession);
                tellBound("register", 30, 0, pSession);
            }
        }
    }

    /**
     * The student answers the open Q&A question ("" buzzes): its participant gets tag 327 and joins
     * list 13, and the Q&A is told 61 (extra = participant). False when the student is no
     * participant of an open question or has answered it already.
     */
    public static boolean answerQandA(int pSession, String pAnswer)
    {
        synchronized (LOCK)
        {
            for (Item aQandA : children(-1, QANDA))
            {
                Item stParticipant = participant(aQandA.mToken, pSession);
                if (aQandA.mStatus == 2 && stParticipant != null && !aQandA.mMembers.contains(stParticipant.mToken))
                {
                    stParticipant.mTags.put(327, pAnswer);
                    aQandA.mMembers.add(stParticipant.mToken);
                    changed(stParticipant);
                    tell(aQandA, 61, 0, 0, stParticipant.mToken);
                    return true;
                }
            }
            return false;
        }
    }

    /** What was sent of one kind, oldest first. */
    public static List<Sent> sent(String pKind)
    {
        List<Sent> stSent = new ArrayList<>();
        synchronized (SENT)
        {
            for (Sent aSent : SENT)
            {
                if (aSent.mKind.equals(pKind))
                {
                    stSent.add(aSent);
                }
            }
        }
        return stSent;
    }

    // ================================================================ the store

    private static Map<String, Integer> tagNames()
    {
        Map<String, Integer> stTags = new HashMap<>();
        JSONObject stConstants = new CoreModConstants().getConstants();
        for (Iterator<String> aIt = stConstants.keys(); aIt.hasNext(); )
        {
            String stName = aIt.next();
            if (stName.startsWith("tag"))
            {
                stTags.put(stName.substring(3).toLowerCase(Locale.US), stConstants.optInt(stName));
            }
        }
        return stTags;
    }

    private static Item item(int pToken)
    {
        return sItems.get(pToken);
    }

    private static Item create(int pKind, int pType, int pParent, Notifiable pNotifiable)
    {
        Item stItem = new Item(sNext++, pKind);
        stItem.mType = pType;
        stItem.mParent = pParent;
        stItem.mNotifiable = pNotifiable;
        sItems.put(stItem.mToken, stItem);
        changed(stItem);
        return stItem;
    }

    private static void remove(Item pItem)
    {
        sItems.remove(pItem.mToken);
        sWindows.values().remove(pItem.mToken);
        if (persisted(pItem))
        {
            sDirty = true;
        }
        turn();
    }

    private static void close(int pToken)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            if (stItem != null)
            {
                remove(stItem);
            }
        }
    }

    /** Named objects, committed nodes, rooms and their groups are kept; Q&A teams are not. */
    private static boolean persisted(Item pItem)
    {
        Item stParent = pItem.mKind == GROUP ? item(pItem.mParent) : null;
        return pItem.mKind == BOUND || (pItem.mKind == NODE && pItem.mCommitted) || (stParent != null && (stParent.mKind == BOUND || stParent.mKind == GROUP));
    }

    /** Note a change: lists holding the item (or a session's node) are told 13, and persisted ones are saved. */
    private static void changed(Item pItem)
    {
        sTouched.add(pItem.mToken);
        if (pItem.mKind == SESSION)
        {
            sTouched.add(pItem.mParent);
        }
        if (persisted(pItem))
        {
            sDirty = true;
        }
        turn();
    }

    /** Ask the host for a turn, once until it comes. */
    private static void turn()
    {
        if (!sTurn && sFacilitator != null)
        {
            sTurn = true;
            sFacilitator.onPerform(0);
        }
    }

    /** Queue a notification; a session without a Notifiable reports to the "User" object's. */
    private static void tell(Item pItem, int pNotification, int pError, int pContext, int pExtra)
    {
        Notifiable stNotifiable = pItem.mNotifiable;
        if (stNotifiable == null && pItem.mKind == SESSION)
        {
            Item stUser = item(sBound.containsKey("user") ? sBound.get("user") : -1);
            stNotifiable = stUser == null ? null : stUser.mNotifiable;
        }
        if (stNotifiable != null)
        {
            sQueue.add(new Object[] {stNotifiable, pNotification, pError, pContext, pExtra});
            turn();
        }
    }

    private static void later(Runnable pTask)
    {
        sQueue.add(new Object[] {pTask});
        turn();
    }

    private static Object tag(int pToken, Object pTag)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            return stItem == null ? null : stItem.mTags.get(pTag);
        }
    }

    /** The pIndex-th value of a multi-valued tag, else the tag of the pIndex-th entry. */
    private static Object tagAt(int pToken, int pTag, int pIndex)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            if (stItem == null)
            {
                return null;
            }
            Object stValue = stItem.mTags.get(pTag);
            if (stValue instanceof List)
            {
                List<?> stValues = (List<?>) stValue;
                return pIndex >= 0 && pIndex < stValues.size() ? stValues.get(pIndex) : null;
            }
            List<Integer> stTokens = contents(stItem);
            return pIndex >= 0 && pIndex < stTokens.size() ? tag(stTokens.get(pIndex), pTag) : null;
        }
    }

    private static void put(int pToken, Object pTag, Object pValue)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            // The licence's verdict (61) is the engine's: only updateLicence sets it.
            if (stItem != null && !(Integer.valueOf(61).equals(pTag) && Integer.valueOf(pToken).equals(sBound.get("licensing"))))
            {
                stItem.mTags.put(pTag, pValue);
                changed(stItem);
            }
        }
    }

    private static Object boundTag(String pName, int pTag)
    {
        synchronized (LOCK)
        {
            return sBound.containsKey(pName) ? tag(sBound.get(pName), pTag) : null;
        }
    }

    /** JSON keys become tags by name (any case), unknown keys are kept by name; plain text is the caption (44). */
    private static void apply(Item pItem, String pJson)
    {
        if (pJson == null || pJson.isEmpty())
        {
            return;
        }
        if (!pJson.trim().startsWith("{"))
        {
            pItem.mTags.put(44, pJson);
            return;
        }
        try
        {
            JSONObject stObject = new JSONObject(pJson);
            for (Iterator<String> aIt = stObject.keys(); aIt.hasNext(); )
            {
                String stKey = aIt.next();
                Integer stTag = TAGS.get(stKey.toLowerCase(Locale.US));
                pItem.mTags.put(stTag != null ? stTag : stKey, value(stObject.get(stKey)));
            }
        }
        catch (JSONException pE)
        {
            Log.e(pE);
        }
    }

    private static Object value(Object pValue) throws JSONException
    {
        if (pValue instanceof JSONArray)
        {
            List<Object> stValues = new ArrayList<>();
            for (int aIndex = 0; aIndex < ((JSONArray) pValue).length(); ++aIndex)
            {
                stValues.add(((JSONArray) pValue).get(aIndex));
            }
            return stValues;
        }
        return pValue;
    }

    /** The item's tags as JSON (blobs left out). */
    private static JSONObject tags(Item pItem)
    {
        JSONObject stTags = new JSONObject();
        try
        {
            for (Map.Entry<Object, Object> aTag : pItem.mTags.entrySet())
            {
                if (!(aTag.getValue() instanceof byte[]))
                {
                    stTags.put(String.valueOf(aTag.getKey()), aTag.getValue() instanceof List ? new JSONArray((List<?>) aTag.getValue()) : aTag.getValue());
                }
            }
        }
        catch (JSONException pE)
        {
            Log.e(pE);
        }
        return stTags;
    }

    private static int toInt(Object pValue, int pDefault)
    {
        if (pValue instanceof Number)
        {
            return ((Number) pValue).intValue();
        }
        if (pValue instanceof Boolean)
        {
            return (Boolean) pValue ? 1 : 0;
        }
        if (pValue instanceof String)
        {
            try
            {
                return Integer.parseInt(((String) pValue).trim());
            }
            catch (NumberFormatException pE)
            {
                return pDefault;
            }
        }
        return pDefault;
    }

    private static float toFloat(Object pValue, float pDefault)
    {
        return pValue instanceof Number ? ((Number) pValue).floatValue() : pDefault;
    }

    private static boolean toBool(Object pValue, boolean pDefault)
    {
        if (pValue instanceof Boolean)
        {
            return (Boolean) pValue;
        }
        if (pValue instanceof Number)
        {
            return ((Number) pValue).intValue() != 0;
        }
        if (pValue instanceof String)
        {
            return Boolean.parseBoolean((String) pValue);
        }
        return pDefault;
    }

    private static String toStr(Object pValue, String pDefault)
    {
        return pValue == null || pValue instanceof byte[] || pValue instanceof List ? pDefault : String.valueOf(pValue);
    }

    private static int status(int pToken, int pDefault)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            return stItem == null ? pDefault : stItem.mStatus;
        }
    }

    private static void setItemStatus(int pToken, int pStatus)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            if (stItem != null)
            {
                stItem.mStatus = pStatus;
            }
        }
    }

    private static void attach(int pToken, int pWindow, int pStatus)
    {
        synchronized (LOCK)
        {
            Item stItem = item(pToken);
            if (stItem != null)
            {
                sWindows.put(pWindow, pToken);
                stItem.mStatus = pStatus;
                render(stItem);
            }
        }
    }

    /** Set a session's status and notify 5 (context = status, extra = session). */
    private static void setStatus(Item pSession, int pStatus)
    {
        pSession.mStatus = pStatus;
        tell(pSession, 5, 0, pStatus, pSession.mToken);
        changed(pSession);
    }

    /** A student's computer connects: its open session, or a new one (144, 180/181 from the node), goes to 3. */
    private static Item join(Item pNode)
    {
        Item stSession = liveSession(pNode.mToken);
        if (stSession == null)
        {
            stSession = create(SESSION, 1, pNode.mToken, null);
            pNode.mSession = stSession.mToken;
            stSession.mTags.put(144, true);
            stSession.mTags.put(180, pNode.mTags.get(180));
            stSession.mTags.put(181, pNode.mTags.get(181));
        }
        if (stSession.mStatus != 3)
        {
            setStatus(stSession, 3);
        }
        return stSession;
    }

    /** Every student's computer that is there connects. */
    private static void rejoin()
    {
        for (int aNode : sClass)
        {
            if (item(aNode).mStatus == 1)
            {
                join(item(aNode));
            }
        }
    }

    /** The node's session unless it is closed or rejected. */
    private static Item liveSession(int pNode)
    {
        Item stNode = item(pNode);
        Item stSession = stNode == null ? null : item(stNode.mSession);
        return stSession == null || stSession.mStatus == 10 || stSession.mStatus == 11 ? null : stSession;
    }

    private static void reward(Item pSession, int pChange)
    {
        pSession.mTags.put(316, Math.max(0, toInt(pSession.mTags.get(316), 0) + pChange));
        changed(pSession);
        tell(pSession, 43, 0, toInt(pSession.mTags.get(316), 0), pSession.mToken);
    }

    /** Display name of a session's student: tag 25, else 19, else 13 of its node. */
    private static String displayName(Item pSession)
    {
        Item stNode = pSession == null ? null : item(pSession.mParent);
        if (stNode == null)
        {
            return "";
        }
        for (int aTag : new int[] {25, 19, 13})
        {
            String stName = toStr(stNode.mTags.get(aTag), "");
            if (!stName.isEmpty())
            {
                return stName;
            }
        }
        return "";
    }

    private static void record(String pKind, int pSession, String pData)
    {
        SENT.add(new Sent(pKind, pSession, pData == null ? "" : pData));
    }

    private static void input(int pHci, String pKind, String pData)
    {
        synchronized (LOCK)
        {
            Item stDevice = item(pHci);
            record(pKind, stDevice == null ? -1 : stDevice.mSession, pData);
        }
    }

    private static void toParticipants(Item pQandA, String pKind, String pData)
    {
        for (Item aParticipant : children(pQandA.mToken, PARTICIPANT))
        {
            record(pKind, aParticipant.mSession, pData);
        }
    }

    /** Items of a kind under a parent (-1 any parent), in token order. */
    private static List<Item> children(int pParent, int pKind)
    {
        List<Item> stItems = new ArrayList<>();
        for (Item aItem : sItems.values())
        {
            if (aItem.mKind == pKind && (pParent == -1 || aItem.mParent == pParent))
            {
                stItems.add(aItem);
            }
        }
        return stItems;
    }

    /** The Q&A participant for a participant or session token. */
    private static Item participant(int pQandA, int pToken)
    {
        for (Item aParticipant : children(pQandA, PARTICIPANT))
        {
            if (aParticipant.mToken == pToken || aParticipant.mSession == pToken)
            {
                return aParticipant;
            }
        }
        return null;
    }

    /** Queue a notification to the Notifiable bound to a name. */
    private static void tellBound(String pName, int pNotification, int pContext, int pExtra)
    {
        Item stBound = item(sBound.containsKey(pName) ? sBound.get(pName) : -1);
        if (stBound != null)
        {
            tell(stBound, pNotification, 0, pContext, pExtra);
        }
    }

    /** The live contents of a list, a group (its members) or a container (its child nodes and groups). */
    private static List<Integer> contents(Item pItem)
    {
        List<Integer> stTokens = new ArrayList<>();
        if (pItem.mKind == GROUP || pItem.mKind == FIND || pItem.mKind == OTHER)
        {
            for (int aToken : pItem.mMembers)
            {
                if (pItem.mKind != GROUP || item(aToken) != null)
                {
                    stTokens.add(aToken);
                }
            }
            return stTokens;
        }
        if (pItem.mKind != LIST)
        {
            for (Item aItem : sItems.values())
            {
                if (aItem.mParent == pItem.mToken && (aItem.mKind == NODE || aItem.mKind == GROUP))
                {
                    stTokens.add(aItem.mToken);
                }
            }
            return stTokens;
        }
        Item stOwner = item(pItem.mParent);
        int stQandA = stOwner != null && stOwner.mKind == QANDA ? stOwner.mToken : sQandA;
        switch (pItem.mType)
        {
            case 1:
                for (Item aNode : children(-1, NODE))
                {
                    if (item(aNode.mSession) != null && item(aNode.mSession).mStatus != 11)
                    {
                        stTokens.add(aNode.mToken);
                    }
                }
                break;
            case 2:
                for (Item aNode : children(0, NODE))
                {
                    if (aNode.mCommitted)
                    {
                        stTokens.add(aNode.mToken);
                    }
                }
                break;
            case 6:
                for (Item aGroup : children(pItem.mParent, GROUP))
                {
                    stTokens.add(aGroup.mToken);
                }
                break;
            case 8:
                if (stOwner != null && stOwner.mKind == GROUP)
                {
                    stTokens.addAll(contents(stOwner));
                }
                break;
            case 10:
                for (Item aParticipant : children(stQandA, PARTICIPANT))
                {
                    stTokens.add(aParticipant.mToken);
                }
                break;
            case 11:
                for (Item aTeam : children(stQandA, GROUP))
                {
                    stTokens.add(aTeam.mToken);
                }
                break;
            case 13:
                if (item(stQandA) != null)
                {
                    stTokens.addAll(item(stQandA).mMembers);
                }
                break;
            case 14:
                if (sSignedIn)
                {
                    stTokens.addAll(sClass);
                }
                break;
            default:
                break;
        }
        return stTokens;
    }

    /**
     * Bring every list's listeners up to date with its contents: 12 for each entry gone (from the
     * end), 10 for each new one, 9 if the order changed, 8 when it became empty, 13 for changed
     * entries. Attached thumbnails and views of changed students are drawn again.
     */
    private static void refresh()
    {
        for (Item aItem : new ArrayList<>(sItems.values()))
        {
            if ((aItem.mKind == THUMBNAIL && aItem.mStatus == 2 || aItem.mKind == VIEW && aItem.mStatus == 3)
                    && (sTouched.contains(aItem.mToken) || sTouched.contains(aItem.mSession) || sTouched.contains(nodeOf(aItem.mSession))))
            {
                render(aItem);
            }
            if (aItem.mShown == null)
            {
                continue;
            }
            List<Integer> stNow = contents(aItem);
            List<Integer> stShown = aItem.mShown;
            boolean stWasNotEmpty = !stShown.isEmpty();
            for (int aPos = stShown.size() - 1; aPos >= 0; --aPos)
            {
                if (!stNow.contains(stShown.get(aPos)))
                {
                    tell(aItem, 12, 0, aPos, stShown.remove(aPos));
                }
            }
            if (stWasNotEmpty && stShown.isEmpty())
            {
                tell(aItem, 8, 0, 0, 0);
            }
            for (int aPos = 0; aPos < stNow.size(); ++aPos)
            {
                int stToken = stNow.get(aPos);
                if (aPos < stShown.size() && stShown.get(aPos) == stToken)
                {
                    continue;
                }
                if (stShown.contains(stToken))
                {
                    aItem.mShown = new ArrayList<>(stNow);
                    tell(aItem, 9, 0, 0, 0);
                    break;
                }
                stShown.add(aPos, stToken);
                tell(aItem, 10, 0, aPos, stToken);
            }
            for (int aPos = 0; aPos < aItem.mShown.size(); ++aPos)
            {
                if (sTouched.contains(aItem.mShown.get(aPos)))
                {
                    tell(aItem, 13, 0, aPos, aItem.mShown.get(aPos));
                }
            }
        }
        sTouched.clear();
    }

    private static int nodeOf(int pSession)
    {
        Item stSession = item(pSession);
        return stSession == null ? -1 : stSession.mParent;
    }

    /** List entries as tokens (Integer) or as the value of pTag (String). */
    private static Object[] elements(List<Integer> pTokens, Class pElementType, int pTag)
    {
        Object[] stElements = (Object[]) Array.newInstance(pElementType, pTokens.size());
        for (int aIndex = 0; aIndex < stElements.length; ++aIndex)
        {
            int stToken = pTokens.get(aIndex);
            stElements[aIndex] = pElementType == String.class ? toStr(tag(stToken, pTag), "") : pElementType.isInstance(stToken) ? stToken : null;
        }
        return stElements;
    }

    // ---------------------------------------------------------------- pictures

    /** The colour of a student's screen: black when blanked, grey when locked, else one of its own. */
    private static int colour(Item pSession)
    {
        if (pSession == null || toBool(pSession.mTags.get(223), false))
        {
            return 0x000000;
        }
        if (toBool(pSession.mTags.get(226), false) || toBool(pSession.mTags.get(224), false))
        {
            return 0x505050;
        }
        int stHash = displayName(pSession).hashCode();
        return (0x40 + (stHash & 0x7F)) << 16 | (0x40 + (stHash >> 8 & 0x7F)) << 8 | (0x40 + (stHash >> 16 & 0x7F));
    }

    /**
     * A thumbnail gets a picture of the student's screen in tag 292 (RGB565, tag 34 x tag 35 px, a
     * white frame round the screen's colour) and is told 36; a view is told 6 (draw again).
     */
    private static void render(Item pItem)
    {
        if (pItem != null && pItem.mKind == VIEW)
        {
            tell(pItem, 6, 0, 0, pItem.mSession);
        }
        if (pItem == null || pItem.mKind != THUMBNAIL)
        {
            return;
        }
        int stWidth = toInt(pItem.mTags.get(34), 64);
        int stHeight = toInt(pItem.mTags.get(35), 40);
        int stColour = colour(item(pItem.mSession));
        byte[] stImage = new byte[stWidth * stHeight * 2];
        for (int aY = 0; aY < stHeight; ++aY)
        {
            for (int aX = 0; aX < stWidth; ++aX)
            {
                int stRgb = aX == 0 || aY == 0 || aX == stWidth - 1 || aY == stHeight - 1 ? 0xFFFFFF : stColour;
                int stPixel = (stRgb >> 19 & 0x1F) << 11 | (stRgb >> 10 & 0x3F) << 5 | (stRgb >> 3 & 0x1F);
                stImage[(aY * stWidth + aX) * 2] = (byte) stPixel;
                stImage[(aY * stWidth + aX) * 2 + 1] = (byte) (stPixel >> 8);
            }
        }
        pItem.mTags.put(292, stImage);
        tell(pItem, 36, 0, 0, pItem.mSession);
    }

    /** Fill a rectangle (surface px, top-left origin) of the current GL surface with a colour. */
    private static void fill(int pSurfaceHeight, float pX, float pY, float pWidth, float pHeight, int pRgb)
    {
        GLES20.glScissor(Math.round(pX), Math.round(pSurfaceHeight - pY - pHeight), Math.max(0, Math.round(pWidth)), Math.max(0, Math.round(pHeight)));
        GLES20.glClearColor((pRgb >> 16 & 0xFF) / 255f, (pRgb >> 8 & 0xFF) / 255f, (pRgb & 0xFF) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Remote px per surface px at scale 1, for x and y. */
    private static float[] perPx(Item pView)
    {
        float stRemoteWidth = toInt(pView.mTags.get(180), 1024);
        float stRemoteHeight = toInt(pView.mTags.get(181), 640);
        return new float[] {stRemoteWidth / toInt(pView.mTags.get(34), (int) stRemoteWidth), stRemoteHeight / toInt(pView.mTags.get(35), (int) stRemoteHeight)};
    }

    /** Put the view's remote top-left at (pLeft, pTop), kept inside the picture; 6 is sent. Returns the remote px moved. */
    private static int[] position(Item pView, float pLeft, float pTop)
    {
        float stScale = toFloat(pView.mTags.get(37), 1f);
        float stOldLeft = toFloat(pView.mTags.get(38), 0f);
        float stOldTop = toFloat(pView.mTags.get(39), 0f);
        float stLeft = Math.max(0f, Math.min(toInt(pView.mTags.get(180), 1024) * (1f - 1f / stScale), pLeft));
        float stTop = Math.max(0f, Math.min(toInt(pView.mTags.get(181), 640) * (1f - 1f / stScale), pTop));
        pView.mTags.put(38, stLeft);
        pView.mTags.put(39, stTop);
        render(pView);
        return new int[] {Math.round(stLeft - stOldLeft), Math.round(stTop - stOldTop)};
    }

    private static int[] moveView(int pView, float pDeltaX, float pDeltaY)
    {
        synchronized (LOCK)
        {
            Item stView = item(pView);
            if (stView == null || stView.mKind != VIEW)
            {
                return new int[] {0, 0};
            }
            float[] stPerPx = perPx(stView);
            float stScale = toFloat(stView.mTags.get(37), 1f);
            return position(stView, toFloat(stView.mTags.get(38), 0f) - pDeltaX * stPerPx[0] / stScale, toFloat(stView.mTags.get(39), 0f) - pDeltaY * stPerPx[1] / stScale);
        }
    }

    // ---------------------------------------------------------------- persistence

    private static Object config(String pApp, String pKey)
    {
        synchronized (LOCK)
        {
            JSONObject stApp = sConfig.optJSONObject(pApp);
            return stApp == null ? null : stApp.opt(pKey);
        }
    }

    private static void setConfig(String pApp, String pKey, Object pValue)
    {
        synchronized (LOCK)
        {
            try
            {
                JSONObject stApp = sConfig.optJSONObject(pApp);
                if (stApp == null)
                {
                    stApp = new JSONObject();
                    sConfig.put(pApp, stApp);
                }
                stApp.put(pKey, pValue);
                sDirty = true;
                turn();
            }
            catch (JSONException pE)
            {
                Log.e(pE);
            }
        }
    }

    private static File storeFile()
    {
        return new File(sBasePath, "store.db");
    }

    /** Write config, named objects, rooms, groups and committed nodes to store.db as JSON. */
    private static void save()
    {
        sDirty = false;
        if (sBasePath == null)
        {
            return;
        }
        try
        {
            JSONArray stItems = new JSONArray();
            for (Item aItem : sItems.values())
            {
                if (persisted(aItem))
                {
                    JSONObject stItem = new JSONObject();
                    stItem.put("Token", aItem.mToken);
                    stItem.put("Kind", aItem.mKind);
                    stItem.put("Parent", aItem.mParent);
                    stItem.put("Tags", tags(aItem));
                    stItem.put("Members", new JSONArray(aItem.mMembers));
                    stItems.put(stItem);
                }
            }
            JSONObject stStore = new JSONObject();
            stStore.put("Next", sNext);
            stStore.put("Config", sConfig);
            stStore.put("Bound", new JSONObject(sBound));
            stStore.put("Items", stItems);
            storeFile().getParentFile().mkdirs();
            FileOutputStream stOut = new FileOutputStream(storeFile());
            try
            {
                stOut.write(stStore.toString().getBytes("UTF-8"));
            }
            finally
            {
                stOut.close();
            }
        }
        catch (IOException | JSONException pE)
        {
            Log.e(pE);
        }
    }

    private static void load()
    {
        if (!storeFile().exists())
        {
            return;
        }
        try
        {
            Scanner stScanner = new Scanner(storeFile(), "UTF-8");
            String stText = stScanner.useDelimiter("\\A").hasNext() ? stScanner.next() : "{}";
            stScanner.close();
            JSONObject stStore = new JSONObject(stText);
            sNext = Math.max(sNext, stStore.optInt("Next", 1));
            sConfig = stStore.optJSONObject("Config") != null ? stStore.getJSONObject("Config") : new JSONObject();
            JSONObject stBound = stStore.optJSONObject("Bound");
            for (Iterator<String> aIt = stBound == null ? Collections.<String>emptyIterator() : stBound.keys(); aIt.hasNext(); )
            {
                String stName = aIt.next();
                sBound.put(stName, stBound.getInt(stName));
            }
            JSONArray stItems = stStore.optJSONArray("Items");
            for (int aIndex = 0; stItems != null && aIndex < stItems.length(); ++aIndex)
            {
                JSONObject stObject = stItems.getJSONObject(aIndex);
                Item stItem = new Item(stObject.getInt("Token"), stObject.getInt("Kind"));
                stItem.mParent = stObject.optInt("Parent");
                stItem.mCommitted = true;
                JSONObject stTags = stObject.getJSONObject("Tags");
                for (Iterator<String> aIt = stTags.keys(); aIt.hasNext(); )
                {
                    String stKey = aIt.next();
                    stItem.mTags.put(stKey.matches("-?\\d+") ? Integer.valueOf(stKey) : stKey, value(stTags.get(stKey)));
                }
                JSONArray stMembers = stObject.getJSONArray("Members");
                for (int aMember = 0; aMember < stMembers.length(); ++aMember)
                {
                    stItem.mMembers.add(stMembers.getInt(aMember));
                }
                sItems.put(stItem.mToken, stItem);
            }
            for (Item aItem : sItems.values())
            {
                if (aItem.mKind == GROUP || aItem.mKind == BOUND)
                {
                    aItem.mShown = contents(aItem);
                }
            }
        }
        catch (IOException | JSONException pE)
        {
            Log.e(pE);
        }
    }

    private static String digest(String pAlgorithm, String pText)
    {
        try
        {
            StringBuilder stHex = new StringBuilder();
            for (byte aByte : MessageDigest.getInstance(pAlgorithm).digest(String.valueOf(pText).getBytes("UTF-8")))
            {
                stHex.append(String.format(Locale.US, "%02x", aByte));
            }
            return stHex.toString();
        }
        catch (Exception pE)
        {
            Log.e(pE);
            return "";
        }
    }
}
