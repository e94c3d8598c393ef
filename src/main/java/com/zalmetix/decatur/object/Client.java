package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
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

/** Wrapper class around a Core client node.
 */
public class Client extends CoreInterfaceObject
{
    /**
     * Static and keyed by node token, so every Client wrapping the same node shares one listener
     * list. recycle() clears it for all nodes.
     */
    private static Map<Integer, List<Session.ConnectStatusListenable>>   mListeners = Collections.synchronizedMap(new HashMap<Integer, List<Session.ConnectStatusListenable>>());

    /**
     * Wrap an existing node token using the native service.
     *
     * @see Client#Client(CoreInterfaceable, int)
     */
    protected Client(int pToken) throws CoreMissingException
    {
        // Uses the NativeService singleton as the core interface.
        this(NativeService.getInstance(), pToken);
    }

    public Client(CoreInterfaceable coreInterfaceable, int pToken)
    {
        super(coreInterfaceable);
        mToken = pToken;

        // Keeps an existing list, so listeners registered earlier for this token stay attached.
        mListeners.putIfAbsent(mToken, Collections.synchronizedList(new ArrayList<Session.ConnectStatusListenable>()));
    }

    /**
     * Create a new node in the Core.
     */
    public Client(CoreInterfaceable coreInterfaceable, String pName, String pAddress) throws CoreMissingException
    {
        this(coreInterfaceable, pName, pAddress, false);
    }

    /**
     * Create a new node in the Core.
     *
     * @param pName        Display name for this node.
     * @param pAddress     Address of this node.
     * @param pViaGateway If this node connects through a gateway.
     */
    public Client(CoreInterfaceable coreInterfaceable, String pName, String pAddress, boolean pViaGateway) throws CoreMissingException
    {
        this(coreInterfaceable, pName, pAddress, pViaGateway, true);
    }

    /**
     * Create a new node in the Core.
     *
     * @param pName        Display name for this node.
     * @param pAddress     Address of this node.
     * @param pViaGateway If this node connects through a gateway.
     * @param pStore Whether the node is committed on creation.
     * @see    ClientSession
     */
    public Client(CoreInterfaceable coreInterfaceable, String pName, String pAddress, boolean pViaGateway, boolean pStore) throws CoreMissingException
    {
        super(coreInterfaceable);
        JSONObject stData = new JSONObject();

        try
        {
            stData.put("Name", pName);
            stData.put("Address", pAddress);

            if (pViaGateway)
            {
                stData.put("Transport", 3);
            }
        }
        catch (JSONException pE)
        {

        }

        // A failure to add the node is logged and rethrown, so no Client without a node token is
        // returned.
        try
        {
            mToken = getCoreMod().addNode(0, stData.toString());
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e("Client", "Exception creating Client: " + Log.getStackTrace(pCoreMissingException));
            throw pCoreMissingException;
        }

        // save() swallows its own errors, so a failed commit does not stop construction.
        if (pStore)
        {
            save();
        }

        // Unlike the token constructor, this always puts a fresh list, replacing any list already
        // held for the token.
        mListeners.put(mToken, Collections.synchronizedList(new ArrayList<Session.ConnectStatusListenable>()));
    }

    /**
     * Remove a node.
     */
    public void remove()
    {
        // Any exception is logged and never thrown.
        try
        {
            getCoreMod().removeNode(mToken);
        }
        catch (Exception pException)
        {
            Log.e("Client", "Exception when removing Node: " + Log.getStackTrace(pException));
        }
    }

    /**
     * Save a node.
     */
    public void save()
    {
        try
        {
            getCoreMod().commitNode(mToken);
        }
        catch (Exception pE)
        {
            Log.e("Client", "Exception when saving Client");
        }
    }

    /**
     * Does this client need to be updated?
     */
    public boolean isUpdateRequired() throws CoreMissingException
    {

        return getTaggedBoolean(43);
    }

    /**
     * Is this client NetSupport Manager 11 or later?
     */
    public boolean isNSM11OrLater() throws CoreMissingException
    {
        return getTaggedBoolean(132);
    }

    private int getOS() throws CoreMissingException
    {
        return getTaggedInt(86);
    }

    /** Is the client running an Apple operating system? */
    public boolean isMac() throws CoreMissingException
    {
        int     stOS = getOS();
        // With no node (token -1) getOS returns -1, so this and isWindows return false.
        return stOS == 8 || stOS == 9;
    }

    /** Is this client running Windows? */
    public boolean isWindows() throws CoreMissingException
    {
        int     stOS = getOS();
        return stOS >= 1 && stOS <= 5;
    }

    /**
     * Get name of this client.
     * <p/>
     * Returns the computer name if user name is not set.
     *
     * @return The display name for this client.
     */
    public String getName() throws CoreMissingException
    {
        String stName = getUsername();
        // Falls back to the device name when the username is empty; getTaggedString never returns
        // null.
        if (stName == null || stName.equals(""))
        {
            stName = getDeviceName();
        }

        return stName;
    }

    /**
     * Get logged in user for the computer. Returns blank if not set.
     *
     * @return String representation of the logged in user.
     */
    public String getUsername() throws CoreMissingException
    {
        return getTaggedString(19);
    }

    /**
     * Get the name of the device.
     *
     * @return String representation of the device's name.
     */
    public String getDeviceName() throws CoreMissingException
    {

        return getTaggedString(13);
    }

    /**
     * Get the computer's network host name.
     *
     * @return String representation of the device's network host name.
     */
    public String getHostname() throws CoreMissingException
    {
        return getTaggedString(14);
    }

    /**
     * Get the address for this client, without a leading '>'.
     *
     * @return This client's address string.
     */
    public String getAddress() throws CoreMissingException
    {
        String stAddress = getTaggedString(15);

        try
        {
            // Only one leading '>' is removed: ">>pc" becomes ">pc".
            if (stAddress.indexOf(">") == 0)
                stAddress = stAddress.substring(1, stAddress.length());
        } catch(NullPointerException pException){
            Log.e("Client.getAddress()", "Core returned null on getTaggedString()");
        }

        return stAddress == null ? "" : stAddress;
    }

    /**
     * Has this client connected through a Gateway?
     *
     * @return {@code true} if this client is using a gateway.
     */
    public boolean isRegisteredThroughGateway() throws CoreMissingException
    {
        return getTaggedInt(17) == 3;
    }

    /** Set this client's MAC address. */
    public void setMacAddress(String pMac) throws CoreMissingException
    {
        getCoreMod().setTaggedString(mToken, 26, pMac);
    }

    /** Method designed for internal use for grabbing all string tagged data. */
    private String getTaggedString(int pTag) throws CoreMissingException
    {
        // A token of -1 means no node: the three helpers return their defaults without calling the
        // core.
        if(mToken == -1)
        {
            return "";
        }
        String stReturn = getCoreMod().getTaggedString(mToken, pTag, "");
        return stReturn == null ? "" : stReturn;
    }

    /** Method designed for internal use for grabbing all integer tagged data. */
    private int getTaggedInt(int pTag) throws CoreMissingException
    {
        if(mToken == -1)
        {
            return -1;
        }
        return getCoreMod().getTaggedInt(mToken, pTag, -1);
    }

    /** Method designed for internal use for grabbing all Boolean tagged data. */
    private boolean getTaggedBoolean(int pTag) throws CoreMissingException
    {
        if(mToken == -1)
        {
            return false;
        }
        return getCoreMod().getTaggedBool(mToken, pTag, false);
    }

    public void excludeFromRecent() throws CoreMissingException
    {
        getCoreMod().setTaggedBool(mToken, 301, true);
        // Committed immediately, so the flag is stored without a separate save().
        getCoreMod().commitNode(mToken);
    }


    public boolean isCharging() throws CoreMissingException
    {
        // Read from the session, not the node. With no session the token passed is -1; the default
        // when unset is true.
        return getCoreMod().getTaggedBool(getSessionToken(), 303, true);
    }

    public int getBatteryLevel() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(getSessionToken(), 302, -1);
    }

    public int getWifiStrength() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(getSessionToken(), 305, -1);
    }

    /**
     * Get the Session for this client.
     *
     * @return A {@link ClientSession} for this client, or null if none exists.
     * @see ClientSession
     */
    public ClientSession getSession()
    {
        // Builds a new ClientSession wrapper on each call. Any exception, including a missing
        // core, yields null.
        try{
            int     stSession = getCoreMod().getSessionForNode( mToken );
            if(stSession != -1)
            {
                return new ClientSession( this, stSession);
            }
        }catch(Exception pException)
        {

        }
        return null;
    }

    public boolean doesSessionExist() throws CoreMissingException
    {
        return getCoreMod().getSessionForNode( mToken )!= -1;
    }

    /**
     * Is the corresponding Client's session connected? False will be returned if this Client has no Session.
     * @return The connected state of the session. If is doesn't exist it will return false.
     * @see ClientSession
     */
    public boolean isSessionConnected()
    {
        ClientSession     stSession = getSession();
        return stSession!=null && stSession.isSessionConnected();
    }

    /**
     * Is the corresponding Client's session connecting? False will be returned if this Client has no Session.
     * @return The connecting state of the session. If is doesn't exist it will return false.
     * @see ClientSession
     */
    public boolean isSessionConnecting()
    {
        ClientSession     stSession = getSession();
        return stSession!=null && stSession.isSessionConnecting();
    }

    /**
     * Is the corresponding Client's session disconnected? False will be returned if this Client has no Session.
     * @return The disconnected state of the session. If is doesn't exist it will return false.
     * @see ClientSession
     */
    public boolean isSessionDisconnected()
    {
        ClientSession     stSession = getSession();
        return stSession!=null && stSession.isSessionDisconnected();
    }

    /** Get the session's token that currently exists for this {@link Client}. */
    public int getSessionToken()
    {
        // -1 when the node has no session.
        return getSession()!=null ? getSession().getToken() : -1;
    }

    /**
     * Connect this Client's session.
     *
     * @see ClientSession
     */
    public void connect() throws CoreMissingException
    {
        ClientSession     stSession = getSession();
        if(stSession != null)
        {
            // A token of -1 or status 11 makes the session be recreated before connecting.
            if(stSession.getToken() != -1 && stSession.getSessionStatus() != 11)
            {
                if(stSession.isSessionConnected())
                {
                    // Already connected: listeners are told again and no new connect is issued.
                    stSession.callOnConnected(0);
                    return;
                }
                else if(stSession.isSessionConnecting())
                {
                    // Already connecting: returns without issuing a second connect.
                    return;
                }
            }
            else
            {
                stSession.createSession(this);
            }
        }
        else
        {
            // No session yet: one is created, then connected below.
            stSession = new ClientSession(this);
        }
        getCoreMod().connectSession(stSession.getToken());
    }

    /**
     * Drops the listener lists for every node; getListeners returns null for a token until a list
     * is added again.
     */
    public static void recycle()
    {
        mListeners.clear();
    }

    public static void addListener(int pClientToken, Session.ConnectStatusListenable pListener)
    {
        mListeners.putIfAbsent(pClientToken, Collections.synchronizedList(new ArrayList<Session.ConnectStatusListenable>()));

        // Duplicate listeners are ignored.
        if (!mListeners.get(pClientToken).contains(pListener))
        {
            mListeners.get(pClientToken).add(pListener);
        }
    }

    public void addListener(Session.ConnectStatusListenable pListener)
    {
        addListener(getToken(), pListener);
    }

    public static void removeListener(int pClientToken, Session.ConnectStatusListenable pListener)
    {
        // Unknown tokens are ignored.
        if (mListeners.get(pClientToken) != null)
        {
            mListeners.get(pClientToken).remove(pListener);
        }
    }

    public void removeListener(Session.ConnectStatusListenable pListener)
    {
        removeListener(getToken(), pListener);
    }

    public List<Session.ConnectStatusListenable> getListeners()
    {
        return mListeners.get(mToken);
    }

    /**
     * Disconnect a currently connected session.
     */
    public void disconnect()
    {
        Thread.dumpStack();
        // Does nothing when the node has no session.
        if (getSession() != null)
        {
            getSession().disconnect();
        }
    }

    /** Send a message through this client's session. */
    public void sendMessage(String pMessage, int pModule)
    {
        if (getSession() != null)
        {
            getSession().sendMessage(pMessage, pModule);
        }
    }

    @Override
    public void destroy()
    {
        try
        {
            getCoreMod().removeNode(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    public boolean isHelpRequestActive()
    {
        try
        {
            // False without a session or when the core is missing; nothing is thrown.
            if (getSession() == null)
            {
                return false;
            }
            return getCoreMod().getTaggedBool(getSession().getToken(), 408, false);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return false;
        }
    }

    public String getHelpRequest()
    {
        try
        {
            if (getSession() == null)
            {
                return "";
            }
            return getCoreMod().getTaggedString(getSession().getToken(), 71, "");
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return "";
        }
    }

    /** Returns the number of rewards of this client's session.
     *
     * @return 0 if no session.
     *
     * @see #addReward()
     * @see #removeReward()
     * @see #clearRewards()
     */
    public int getRewardCount()
    {
        try
        {
            if (getSession() == null)
            {
                return 0;
            }
            return getCoreMod().getTaggedInt(getSession().getToken(), 316, 0);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return 0;
        }
    }

    /** Adds one reward via {@link #sendRewardChange(int)}. */
    public void addReward()
    {
        sendRewardChange(1);
    }

    /** Removes one reward via {@link #sendRewardChange(int)}. */
    public void removeReward()
    {
        sendRewardChange(-1);
    }

    /** Changes the rewards by -{@link #getRewardCount()} which resets them to 0. */
    public void clearRewards()
    {
        // Sends the negative of the current count, e.g. 5 rewards sends -5. With no session the
        // count is 0 and nothing is sent.
        sendRewardChange(-getRewardCount());
    }

    /** Sends a change of the reward count to this client's session.
     * @param pAmount Count of the change. Eg, +1 for add one and -1 for remove one.
     * @see #addReward()
     */
    private void sendRewardChange(int pAmount)
    {
        try
        {
            if (getSession() == null)
            {
                return;
            }

            JSONObject stJSON = new JSONObject();
            stJSON.put("RewardChange", pAmount);
            // Only the change is sent, not the new total.
            getCoreMod().sendSessionCommand(getSession().getToken(), 2, stJSON.toString());

            // Tells ClientSession listeners that tag 316, the one getRewardCount reads, has
            // changed.
            ClientSession.callOnSessionValueChanged(316);
        }
        catch (Exception pE)
        {
            // All failures, JSON or core, are logged and not thrown.
            Log.e(pE);
        }
    }

    /**
     * Get the reject string for this client.
     */
    public String getRejectString()
    {
        return ClientSession.getRejectStringFromClientToken(this);
    }

    /** Is this client a candidate for random select? */
    public boolean isRandomSelectCandidate() throws CoreMissingException
    {
        // Only connected sessions are considered; otherwise false.
        if (isSessionConnected())
        {
            return getSession().isRandomSelectCandidate();
        }
        return false;
    }

    /** Is this client the random select target? */
    public boolean isRandomSelectTarget() throws CoreMissingException
    {
        if (isSessionConnected())
        {
            return getSession().isRandomSelectTarget();
        }
        return false;
    }

    public String getDisplayName() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 25, "");
    }
}
