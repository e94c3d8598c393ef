/*
 * Tracks which Core room holds the class and its sign-in status. Wrappers are kept one per token
 * in a static map, so status, lock and blank flags are shared by everyone asking for the same
 * room. signIn signs out any other signed-in room, signs the tutor in under the room's name,
 * records the name as the last room and makes this the service's room. setSignedInStatus tells the
 * static listeners of each step, in order, on the calling thread.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Wrapper around a Core room. Signing in to a room starts the class: its students join the
 * student list, and the room becomes the service's room.
 */
public class CoreRoom extends CoreInterfaceObject
{
    public static final int STATUS_SIGNED_OUT  = 0;
    public static final int STATUS_SIGNING_IN  = 1;
    public static final int STATUS_SIGNED_IN   = 2;
    public static final int STATUS_SIGNING_OUT = 3;

    /** Config entry holding the name of the room signed in last. */
    private static final String LAST_ROOM_APP = "General";
    private static final String LAST_ROOM_KEY = "LastRoom";

    /** One wrapper per room token, so every caller sees the same sign-in status. */
    private static Map<Integer, CoreRoom>             sRooms     = Collections.synchronizedMap(new HashMap<Integer, CoreRoom>());
    /** Static, so a listener added on one room is removed through the class. */
    private static List<SignInStatusChangedListenable> sListeners = Collections.synchronizedList(new ArrayList<SignInStatusChangedListenable>());

    /**
     * Volatile so a status set on one thread is seen by isSignedIn on another; the two flags below
     * are plain fields.
     */
    private volatile int mStatus   = STATUS_SIGNED_OUT;
    private boolean      mLockAll  = false;
    private boolean      mBlankAll = false;

    private CoreRoom(CoreInterfaceable coreInterfaceable, int pToken)
    {
        super(coreInterfaceable);
        mToken = pToken;
    }

    public static CoreRoom getCoreRoom(CoreInterfaceable coreInterfaceable, int pToken)
    {
        // Check and insert happen under one lock, so two threads asking for a new token still get
        // the same wrapper.
        synchronized (sRooms)
        {
            if (!sRooms.containsKey(pToken))
            {
                sRooms.put(pToken, new CoreRoom(coreInterfaceable, pToken));
            }
            return sRooms.get(pToken);
        }
    }

    /** Drops every room wrapper; each starts signed out again. */
    public static void recycle()
    {
        // Listeners are static and are kept; a room wrapper fetched after this starts at
        // STATUS_SIGNED_OUT with its flags cleared.
        sRooms.clear();
    }

    /** Duplicate listeners are ignored. */
    public void addSignInStatusListener(SignInStatusChangedListenable pListener)
    {
        synchronized (sListeners)
        {
            if (!sListeners.contains(pListener))
            {
                sListeners.add(pListener);
            }
        }
    }

    public static void removeSignInStatusListener(SignInStatusChangedListenable pListener)
    {
        // The list is synchronized, so removal needs no outer lock, unlike the check-then-add in
        // addSignInStatusListener.
        sListeners.remove(pListener);
    }

    public String getName() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 13, "");
    }

    /** Rename the room; the Core keeps the name. */
    public void setName(String pName) throws CoreMissingException
    {
        // The last room is matched by name, so the check must come before the rename, and the
        // config then follows the new name.
        boolean stLast = isLastRoomToBeSignedIn();
        getCoreMod().setTaggedString(mToken, 13, pName);
        if (stLast)
        {
            getCoreMod().setConfigString(LAST_ROOM_APP, LAST_ROOM_KEY, pName);
        }
    }

    /**
     * Start the class in this room, signing out any other room first. The Core announces the
     * tutor under the room's name and the room's students join the student list.
     */
    public void signIn() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // Only another room that is fully signed in is signed out; one still signing in or out is
        // left as it is.
        if (NativeService.doesRoomExist() && NativeService.getRoom() != this && NativeService.getRoom().isSignedIn())
        {
            NativeService.getRoom().signOut();
        }

        // Listeners see STATUS_SIGNING_IN before the Core is asked, and STATUS_SIGNED_IN only once
        // every step below has succeeded.
        setSignedInStatus(STATUS_SIGNING_IN);
        String stName = getName();
        stCore.signInTutor(stName);
        // Recorded by name, which isLastRoomToBeSignedIn compares against later.
        stCore.setConfigString(LAST_ROOM_APP, LAST_ROOM_KEY, stName);
        // From here the service's room, and so the all-students group, is this room.
        NativeService.setRoom(this);
        setSignedInStatus(STATUS_SIGNED_IN);
    }

    /** End the class: the students leave, and the room flags are reset. */
    public void signOut() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        setSignedInStatus(STATUS_SIGNING_OUT);
        stCore.signOutTutor();
        // The lock and blank flags only live in this wrapper, so they are reset at sign-out to
        // start the next class clear.
        mLockAll = false;
        mBlankAll = false;
        NativeService.setRoom(null);
        setSignedInStatus(STATUS_SIGNED_OUT);
    }

    public boolean isSignedOut()
    {
        return mStatus == STATUS_SIGNED_OUT;
    }

    public boolean isSignedIn()
    {
        return mStatus == STATUS_SIGNED_IN;
    }

    /** Was this the room signed in most recently? Kept in the Core's config by name. */
    public boolean isLastRoomToBeSignedIn() throws CoreMissingException
    {
        return getName().equals(getCoreMod().getConfigString(LAST_ROOM_APP, LAST_ROOM_KEY, ""));
    }

    /** Set the status and tell the listeners, on the calling thread. */
    public void setSignedInStatus(int pStatus)
    {
        // Set before any listener runs, so a listener calling isSignedIn sees the new status.
        mStatus = pStatus;
        // Calls a snapshot, so a listener may remove itself during the callback.
        SignInStatusChangedListenable[] stListeners = sListeners.toArray(new SignInStatusChangedListenable[0]);
        for (SignInStatusChangedListenable aListener : stListeners)
        {
            aListener.onSignInStatusChanged(pStatus);
        }
    }

    public void setLockAll(boolean pLockAll)
    {
        mLockAll = pLockAll;
    }

    public boolean isLockAll()
    {
        return mLockAll;
    }

    public void setBlankAll(boolean pBlankAll)
    {
        mBlankAll = pBlankAll;
    }

    public boolean isBlankAll()
    {
        return mBlankAll;
    }

    public interface SignInStatusChangedListenable
    {
        void onSignInStatusChanged(int pStatus);
    }
}
