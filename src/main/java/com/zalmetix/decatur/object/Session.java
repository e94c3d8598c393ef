/*
 * Wraps one Core session token and answers questions about its state: status 3 means connected,
 * and viewing, sharing and control all depend on that plus tag 144. Connect-status listeners are
 * kept in a static map keyed by session token. Any wrapper of that token can add or remove them,
 * and getListeners hands them out as copies to package code that reports status changes.
 * disconnect only asks the Core, which then reports the change.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Wrapper around a Core session, the connection to one student.
 */
public class Session extends CoreInterfaceObject
{
    /**
     * Static and keyed by session token, because wrappers are rebuilt on every call: every Session
     * wrapping the same token shares one listener list.
     */
    private static Map<Integer, List<ConnectStatusListenable>> sListeners = Collections.synchronizedMap(new HashMap<Integer, List<ConnectStatusListenable>>());

    public Session(CoreInterfaceable coreInterfaceable, int pSessionToken)
    {
        super(coreInterfaceable);
        mToken = pSessionToken;
    }

    /** Is the session connected (status 3)? False when the Core is missing. */
    public boolean isSessionConnected()
    {
        try
        {
            // Any other status, such as 8, 10 or 11 after a session ends, counts as not connected.
            return getCoreMod().getSessionStatus(mToken) == 3;
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            return false;
        }
    }

    /** Duplicate listeners are ignored. */
    public void addListener(ConnectStatusListenable pListener)
    {
        synchronized (sListeners)
        {
            // The check and the write happen under the map's own lock, so two threads cannot both
            // create a list for one token and lose a listener.
            if (!sListeners.containsKey(mToken))
            {
                sListeners.put(mToken, new ArrayList<ConnectStatusListenable>());
            }
            // Duplicates are found with the listener's equals, which is identity unless a subclass
            // overrides it.
            if (!sListeners.get(mToken).contains(pListener))
            {
                sListeners.get(mToken).add(pListener);
            }
        }
    }

    public void removeListener(ConnectStatusListenable pListener)
    {
        synchronized (sListeners)
        {
            // An emptied list stays in the map under its token.
            if (sListeners.containsKey(mToken))
            {
                sListeners.get(mToken).remove(pListener);
            }
        }
    }

    /** A copy of the listeners of a session token, safe to walk while listeners remove themselves. */
    static List<ConnectStatusListenable> getListeners(int pSession)
    {
        synchronized (sListeners)
        {
            List<ConnectStatusListenable> stListeners = sListeners.get(pSession);
            // A token with no listeners gives an empty list, never null.
            return stListeners == null ? new ArrayList<ConnectStatusListenable>() : new ArrayList<>(stListeners);
        }
    }

    /** Disconnect the session; the status change reaches the listeners through the Core. */
    public void disconnect()
    {
        try
        {
            getCoreMod().disconnectSession(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }

    /** Can the student's screen be viewed: connected, and the student offers viewing (tag 144)? */
    public boolean isWatchAvailable() throws CoreMissingException
    {
        // The tag is only read when the session is connected, so a Core that is already missing at
        // the first check yields false rather than an exception.
        return isSessionConnected() && getCoreMod().getTaggedBool(mToken, 144, false);
    }

    /** The Core has one view capability, so sharing follows watching. */
    public boolean isShareAvailable() throws CoreMissingException
    {
        return isWatchAvailable();
    }

    /** The Core has one view capability, so control follows watching. */
    public boolean isControlAvailable() throws CoreMissingException
    {
        return isWatchAvailable();
    }

    /** Told when a session connects or ends; override the one wanted. */
    public static class ConnectStatusListenable
    {
        public void onConnected(Session pSession, int pStatus)
        {
        }

        /** @param pStatus 8 disconnected, 10 rejected or 11 closed. */
        public void onDisconnected(Session pSession, int pStatus)
        {
        }
    }
}
