/*
 * Opens a Core list of a room's groups. Each getGroupListFromRoom call opens a new list, which the
 * caller destroys when done, as createTeams does.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** The groups of one room (Core list 6 on the room); each entry is a {@link CoreGroup} token.
 */
public class GroupList extends CoreList
{
    private GroupList(CoreInterfaceable coreInterfaceable, int pRoomToken) throws CoreMissingException
    {
        super(coreInterfaceable);
        // mToken holds the new list's token, not the room's.
        mToken = getCoreMod().createList(pRoomToken, 6, "", mDefaultNotifiable);
    }

    public static GroupList getGroupListFromRoom(CoreInterfaceable coreInterfaceable, int pRoomToken) throws CoreMissingException
    {
        return new GroupList(coreInterfaceable, pRoomToken);
    }
}
