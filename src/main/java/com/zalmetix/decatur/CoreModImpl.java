/*
 * Holds one CoreMod from boot to shutdown. init() builds it with the signal handler, initialises
 * its store and starts it with a PerformFacilitator that turns each onPerform request into a task
 * posted to the host Handler; that task then calls perform() with the same context. init() then
 * binds the "User" node to get mUserId. mInitialised is set last, so isCoreInititialised() turns
 * true only after the bind has returned. die() clears the flag before stop() and deinitialize(),
 * so a second die() finds it false and returns.
 */
package com.zalmetix.decatur;

/**
 * Owns one {@link CoreMod} for the service: boots it, binds the "User" node and shuts it down
 * again. All Core turns run on the host's {@link Handler}.
 */
public class CoreModImpl
{
    /** Where the Core's turns are posted; the service posts them onto its main-thread handler. */
    public interface Handler
    {
        void post(Runnable task);
    }

    /**
     * Null until init() runs; die() leaves the reference in place, so getCoreMod() still returns
     * the stopped instance afterwards.
     */
    private CoreMod mCoreMod;
    /**
     * -1 until init() binds the "User" node; die() does not reset it.
     */
    private int     mUserId      = -1;
    /** Set once init() has run through, cleared by die(). */
    private volatile boolean mInitialised = false;

    public CoreModImpl()
    {
    }

    /**
     * Boot the Core. Returns once the Core is up, so getCoreMod() can be used straight away.
     *
     * @param pAppType        2 for the tutor.
     * @param pStorePath      Directory of the Core's store.
     * @param pSharedPath     The shared "DropBox" folder.
     * @param pHandler        Handler the Core's turns are posted to.
     * @param pSignalHandler  Called on a fatal signal.
     * @param pUserNotifiable Notifications of the "User" node; may be null.
     * @param pBootParameters JSON of the product identity.
     */
    public void init(int pAppType, String pStorePath, String pSharedPath, final Handler pHandler, CoreMod.SignalHandler pSignalHandler, Notifiable pUserNotifiable, String pBootParameters)
    {
        mCoreMod = new CoreMod(pSignalHandler);
        mCoreMod.initialize(pStorePath, pSharedPath);
        mCoreMod.start(pAppType, pBootParameters, new PerformFacilitator()
        {
            @Override
            public void onPerform(final int pContext)
            {
                // The context is captured as final so the posted task performs the very turn the
                // Core asked for, on the handler's thread rather than the caller's.
                pHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCoreMod.perform(pContext);
                    }
                });
            }
        });
        mUserId = mCoreMod.bind("User", pUserNotifiable);
        mInitialised = true;
    }

    /** Misspelt as its callers spell it. True between init() and die(). */
    public boolean isCoreInititialised()
    {
        return mInitialised;
    }

    public CoreMod getCoreMod()
    {
        return mCoreMod;
    }

    /** Token of the "User" node. */
    public int getUserID()
    {
        return mUserId;
    }

    /** Stop and release the Core. Later calls do nothing. */
    public void die()
    {
        if (mInitialised)
        {
            mInitialised = false;
            mCoreMod.stop();
            mCoreMod.deinitialize();
        }
    }
}
