package com.zalmetix.decatur;

/** The Core asks its host for a turn on one of its threads; the host answers with CoreMod.perform(context). */
public interface PerformFacilitator
{
    /** @param context The thread wanted: 0 main, 1 core, 2 renderer. */
    void onPerform(int context);
}
