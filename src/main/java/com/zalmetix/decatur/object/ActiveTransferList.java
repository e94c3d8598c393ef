package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** A {@link CoreList} of the active transfers.
 * @see CoreList
 */
public class ActiveTransferList extends CoreList
{
    public ActiveTransferList(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        // Replaces the token with a core list created for this user; its updates go to the default
        // notifiable.
        mToken = getCoreMod().createList(getUserID(), 16, "", mDefaultNotifiable);
    }
}
