/*
 * Base of the Core object wrappers: it holds the Core interface it was built from and the wrapped
 * object's token, and forwards getCoreMod and getUserID to that interface. A wrapper is itself a
 * CoreInterfaceable, so child wrappers such as a group's member list can be built on it and their
 * calls pass up the chain. destroy is the release hook that owning subclasses override.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * Base of every Core object wrapper: the core interface it came from and the object's token.
 * Holds no other state, since wrappers are rebuilt freely.
 */
public class CoreInterfaceObject implements CoreInterfaceable
{
    /** Token of the wrapped Core object, -1 for none. */
    protected int                   mToken = -1;
    /**
     * Set once; every Core access goes through it, so a missing Core surfaces as
     * CoreMissingException on each call, not at construction.
     */
    private final CoreInterfaceable mCoreInterfaceable;

    public CoreInterfaceObject(CoreInterfaceable coreInterfaceable)
    {
        mCoreInterfaceable = coreInterfaceable;
    }

    @Override
    public CoreMod getCoreMod() throws CoreMissingException
    {
        return mCoreInterfaceable.getCoreMod();
    }

    @Override
    public int getUserID() throws CoreMissingException
    {
        return mCoreInterfaceable.getUserID();
    }

    public int getToken()
    {
        return mToken;
    }

    /** Release the Core object. Nothing to release here; subclasses that own one close it. */
    public void destroy()
    {
    }
}
