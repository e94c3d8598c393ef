/*
 * Wraps a Core group of students and manages its membership. The token -2 is special-cased
 * throughout: its name and member list come from the service's signed-in room and student list
 * instead of the Core. For a real group, the member list is a Core list of type 8, created on
 * first use and cached in the wrapper. getClientTokenListDuplicate snapshots that list, and
 * setClients diffs the snapshot against the wanted tokens to group or degroup single nodes.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.tutor.service.NativeService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Wrapper around a Core group: some students of a room.
 * <p>The token -2 stands for all students of the signed-in room; it has no Core group.
 */
public class CoreGroup extends CoreInterfaceObject
{
    /** The members, fetched once per wrapper; the Core keeps the list current. */
    private CoreList mClientList;

    /**
     * @param pGroupToken A group token, or -2 for all students.
     */
    public CoreGroup(CoreInterfaceable coreInterfaceable, int pGroupToken)
    {
        super(coreInterfaceable);
        // No Core call is made here, so a wrapper can be built for any token, including -2 or one
        // already removed.
        mToken = pGroupToken;
    }

    /** The group of all students. */
    public static CoreGroup getAllGroup(CoreInterfaceable coreInterfaceable)
    {
        // A fresh wrapper each call, so its cached member list is not shared with other
        // all-students wrappers.
        return new CoreGroup(coreInterfaceable, -2);
    }

    /** Create a group in a room; the Core keeps it. */
    public static CoreGroup addGroup(CoreInterfaceable coreInterfaceable, int pRoomToken, String pName) throws CoreMissingException
    {
        JSONObject stJSON = new JSONObject();
        try
        {
            stJSON.put("Name", pName);
            stJSON.put("Room", pRoomToken);
        }
        catch (JSONException pE)
        {
        }
        // The new group's token is whatever addGroup returns; the name and room travel to the Core
        // as one JSON string.
        return new CoreGroup(coreInterfaceable, coreInterfaceable.getCoreMod().addGroup(stJSON.toString(), null));
    }

    /** The group's name. All students go by the name of the signed-in room, "" without one. */
    public String getName() throws CoreMissingException
    {
        if (mToken == -2)
        {
            // Without a signed-in room there is nothing to name the group after, so "" is returned
            // rather than calling getRoom.
            return NativeService.doesRoomExist() ? NativeService.getRoom().getName() : "";
        }
        return getCoreMod().getTaggedString(mToken, 13, "");
    }

    /**
     * The members: the student list for all students, otherwise the group's Core list (type 8).
     * Never null; an empty list when the Core is missing.
     */
    public CoreList getClientList()
    {
        if (mClientList == null)
        {
            try
            {
                // The all-students list is taken from the service as it stands; a real group asks
                // the Core for its list instead.
                if (mToken == -2)
                {
                    mClientList = NativeService.getStudentList();
                }
                else
                {
                    CoreList stList = new CoreList(this);
                    // The list's own notifiable is passed in, so the Core's change notifications
                    // reach listeners added to the returned CoreList.
                    stList.mToken = getCoreMod().createList(mToken, 8, "", stList.mDefaultNotifiable);
                    mClientList = stList;
                }
            }
            catch (CoreMissingException pCoreMissingException)
            {
                Log.e(pCoreMissingException);
                // The empty fallback is not cached, so the next call tries the Core again.
                return new CoreList(this);
            }
        }
        return mClientList;
    }

    /** A new, modifiable copy of the member tokens. */
    public List<Integer> getClientTokenListDuplicate()
    {
        CoreList stList = getClientList();
        List<Integer> stTokens = new ArrayList<>();
        for (int aIndex = 0; aIndex < stList.getCount(); ++aIndex)
        {
            stTokens.add(stList.getTokenAtIndex(aIndex));
        }
        return stTokens;
    }

    /** Make exactly these clients the members. */
    public void setClients(List<Integer> pClientTokens) throws CoreMissingException
    {
        // Works from a snapshot taken before any change, e.g. members [1,2] and wanted [2,3]
        // degroup 1, then group 3, leaving 2 untouched.
        List<Integer> stMembers = getClientTokenListDuplicate();
        for (int aMember : stMembers)
        {
            if (!pClientTokens.contains(aMember))
            {
                getCoreMod().degroupNode(mToken, aMember);
            }
        }
        for (int aClient : pClientTokens)
        {
            if (!stMembers.contains(aClient))
            {
                getCoreMod().groupNode(mToken, aClient);
            }
        }
    }

    /** Delete the group from its room. */
    public void remove() throws CoreMissingException
    {
        getCoreMod().removeGroup(mToken);
    }
}
