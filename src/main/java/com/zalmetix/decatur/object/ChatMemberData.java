/*
 * Immutable pair of display name and session token; nothing here checks either value, so null or
 * -1 passes straight through.
 */
package com.zalmetix.decatur.object;

/** A member of a {@link Chat}: the name shown and the session it chats through (-1 for the local tutor). */
public class ChatMemberData
{
    private final String mName;
    private final int    mSession;

    public ChatMemberData(String pName, int pSession)
    {
        mName = pName;
        mSession = pSession;
    }

    public String getName()
    {
        return mName;
    }

    public int getSession()
    {
        return mSession;
    }
}
