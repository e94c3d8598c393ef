package com.zalmetix.decatur;

import com.zalmetix.decatur.exceptions.CoreMissingException;

/** Anything that can hand out the running Core and the token of its "User" node. */
public interface CoreInterfaceable
{
    /** The running Core; throws while it is not there. */
    CoreMod getCoreMod() throws CoreMissingException;

    /** Token of the Core's "User" node, the parent of chats, lists and thumbnails. */
    int getUserID() throws CoreMissingException;
}
