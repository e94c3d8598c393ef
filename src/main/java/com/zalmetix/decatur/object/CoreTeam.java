/*
 * Reads and writes a team's Core tags through its token: the name from tag 13, colour and rewards
 * from tags 328 and 316, and the member count from a temporary Core list.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** A Q&A team: a Core group of the Q&A (see {@link QandASession#getTeamList()}) with a colour and
 * reward points. The token -2 stands for all students.
 */
public class CoreTeam extends CoreInterfaceObject
{
    public CoreTeam(CoreInterfaceable coreInterfaceable, int pTeamToken)
    {
        super(coreInterfaceable);
        // The token is used as given, without binding a Core object.
        mToken = pTeamToken;
    }

    public String getName() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 13, "");
    }

    public int getMemberCount() throws CoreMissingException
    {
        CoreMod stCore = getCoreMod();
        // The list is opened only to read its size and is closed straight after, so no list handle
        // outlives the call.
        int stList = stCore.createList(mToken, 8, "", null);
        int stCount = stCore.getListSize(stList, 0);
        stCore.closeList(stList);
        return stCount;
    }

    /** The team's ARGB colour (tag 328), grey when none was given. */
    public int getColour() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 328, 0xFF808080);
    }

    public void setColour(int pColour) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, 328, pColour);
    }

    /** Reward points the team's members won for it (tag 316). */
    public int getRewards() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 316, 0);
    }

    /** The members, or the student list for all students. */
    public CoreList getClientList()
    {
        // Delegates to a CoreGroup built on this team's token; the team itself keeps no member
        // list.
        return new CoreGroup(this, mToken).getClientList();
    }
}
