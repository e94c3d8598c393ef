/*
 * Immutable value for one chat line. The public constructor makes only message lines. The
 * factories fill the unused field with "" and mark notes as not mine, so getType() tells a
 * renderer which fields matter.
 */
package com.zalmetix.decatur.object;

/** One line of a {@link Chat}: a message, or a note that someone joined or left or when the chat started. */
public class ChatElement
{
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_JOIN    = 1;
    public static final int TYPE_LEAVE   = 2;
    public static final int TYPE_STARTED = 3;

    private final String  mMember;
    private final String  mText;
    private final boolean mMine;
    private final int     mType;

    /**
     * A message line.
     *
     * @param pMember Name of the member who wrote it.
     * @param pMine   Whether it was written here rather than received.
     */
    public ChatElement(String pMember, String pText, boolean pMine)
    {
        this(pMember, pText, pMine, TYPE_MESSAGE);
    }

    /**
     * Private so that join, leave and started lines come only from the factories, with their fixed
     * field values.
     */
    private ChatElement(String pMember, String pText, boolean pMine, int pType)
    {
        mMember = pMember;
        mText = pText;
        mMine = pMine;
        mType = pType;
    }

    public static ChatElement getJoinElement(String pMemberName)
    {
        return new ChatElement(pMemberName, "", false, TYPE_JOIN);
    }

    public static ChatElement getLeaveElement(String pMemberName)
    {
        return new ChatElement(pMemberName, "", false, TYPE_LEAVE);
    }

    /** @param pText The formatted "chat started at" line. */
    public static ChatElement getChatStartedAtElement(String pText)
    {
        // The member is "" because the started line belongs to no one; the text carries the whole
        // line.
        return new ChatElement("", pText, false, TYPE_STARTED);
    }

    public String getMember()
    {
        return mMember;
    }

    public String getText()
    {
        return mText;
    }

    public boolean isMine()
    {
        return mMine;
    }

    /** One of the TYPE_ constants. */
    public int getType()
    {
        return mType;
    }
}
