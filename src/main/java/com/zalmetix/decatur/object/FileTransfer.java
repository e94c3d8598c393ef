/*
 * Wraps a transfer token taken from the active-transfer list. The list itself serves as the core
 * interface, and cancel removes the transfer's node in the Core.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** One transfer of the active-transfer list.
 */
public class FileTransfer extends CoreInterfaceObject
{
    private FileTransfer(CoreInterfaceable coreInterfaceable, int pTransferToken)
    {
        super(coreInterfaceable);
        mToken = pTransferToken;
    }

    public static FileTransfer getFileTransfer(CoreList pActiveTransferList, int pTransferToken)
    {
        // The list is passed as the core interface, so the transfer reaches the Core through it.
        return new FileTransfer(pActiveTransferList, pTransferToken);
    }

    /** Abort the transfer; the Core drops it from every list. */
    public void cancel() throws CoreMissingException
    {
        getCoreMod().removeNode(mToken);
    }
}
