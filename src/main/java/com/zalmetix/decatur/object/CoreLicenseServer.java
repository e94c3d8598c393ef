/*
 * Adds the fields of a licence registered through the licence server, read as tags of the same
 * bound "Licensing" object as its base.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** A licence registered through the licence server. */
public class CoreLicenseServer extends CoreLicense
{
    public CoreLicenseServer(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
    }

    public String getLicenceEmail() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 415, "");
    }

    public String getName() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 13, "");
    }

    public String getOrganisation() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 414, "");
    }

    /** The Core's type 0 is 18, any other type t is t + 16 (as the licensing page has it). */
    public int getLicenceType() throws CoreMissingException
    {
        int stType = getCoreMod().getTaggedInt(mToken, 4, 0);
        // For example, a stored 0 gives 18 and a stored 3 gives 19.
        return stType == 0 ? 18 : stType + 16;
    }
}
