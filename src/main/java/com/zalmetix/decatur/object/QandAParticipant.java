/*
 * Reads one participant's round state from its Core tags: answer position, answer text and result.
 * Marking is handed to the running service's QandASession, which keeps the round's answer order
 * and bounce count.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.school.tutor.service.NativeService;

/** A student taking part in the Q&A: an entry of the Q&A's student list, whose session is tag 21.
 */
public class QandAParticipant extends CoreInterfaceObject
{
    /**
     * These are the values of tag 345, which clearRound resets to RESULT_NONE every round.
     */
    public static final int RESULT_NONE      = 0;
    public static final int RESULT_CORRECT   = 1;
    public static final int RESULT_INCORRECT = 2;

    public QandAParticipant(CoreInterfaceable coreInterfaceable, int pParticipantToken)
    {
        super(coreInterfaceable);
        mToken = pParticipantToken;
    }

    /** Place in this round's answers, 1 for the first; 0 before answering. */
    public int getPosition() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 346, 0);
    }

    /** This round's answer, "" before answering. */
    public String getAnswer() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 327, "");
    }

    /** RESULT_NONE until the answer is marked, then RESULT_CORRECT or RESULT_INCORRECT. */
    public int getResult() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 345, RESULT_NONE);
    }

    /** Mark the answer; rewards, exclusion and automatic bounce follow the Q&A options. */
    public void mark(boolean pCorrect) throws CoreMissingException
    {
        // Marking goes through the service's session, not this object's interface, because
        // bouncing and team scoring need that session's responders and bounce count.
        NativeService.getInstance().getQandASession().mark(mToken, pCorrect);
    }
}
