/*
 * Wraps the Core's bound "Groups" object as a CoreList of rooms. Rooms are added and removed
 * through the Core's group calls, names are read from tag 13 of each room, and destroy unbinds the
 * object instead of releasing a created list.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** The rooms: the children of the Core's bound "Groups" object, which lists them itself.
 */
public class RoomList extends CoreList
{
    /**
     * @param pGroupsToken Token of the bound "Groups" object.
     */
    public RoomList(CoreInterfaceable coreInterfaceable, int pGroupsToken)
    {
        super(coreInterfaceable);
        // The token is the bound object handed in, not a list this class creates.
        mToken = pGroupsToken;
    }

    /** Is a room other than pRoomToken called pName? Case is ignored. */
    public boolean doesRoomNameExistOtherThanInToken(String pName, int pRoomToken) throws CoreMissingException
    {
        // Passing a token that is no room, such as for a room not yet created, checks every room;
        // passing the room's own token lets it keep its name in another case, e.g. "math" to
        // "Math".
        for (int aIndex = 0; aIndex < getCount(); ++aIndex)
        {
            int stRoom = getTokenAtIndex(aIndex);
            if (stRoom != pRoomToken && getCoreMod().getTaggedString(stRoom, 13, "").equalsIgnoreCase(pName))
            {
                return true;
            }
        }
        return false;
    }

    /** Create a room; the Core keeps it. */
    public CoreRoom addRoom(String pName) throws CoreMissingException
    {
        JSONObject stJSON = new JSONObject();
        try
        {
            // The JSON holds only the name, e.g. {"Name":"Lab"}, and the returned CoreRoom wraps
            // the token addGroup gives back.
            stJSON.put("Name", pName);
        }
        catch (JSONException pE)
        {
        }
        return CoreRoom.getCoreRoom(this, getCoreMod().addGroup(stJSON.toString(), null));
    }

    /** Delete a room with its groups. A signed-in room is signed out first. */
    public void deleteRoom(CoreRoom pRoom) throws CoreMissingException
    {
        // Signed out while the room still exists in the Core, before it is removed.
        if (pRoom.isSignedIn())
        {
            pRoom.signOut();
        }
        getCoreMod().removeGroup(pRoom.getToken());
    }

    /** The "Groups" object is bound rather than listed, so it is unbound. */
    @Override
    public void destroy()
    {
        try
        {
            getCoreMod().unbind(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }
}
