/*
 * Reads the licence fields from the Core's "Licensing" object, which each instance binds on
 * construction and unbinds in destroy. Every getter asks the Core for one tag of that object, with
 * "" or 0 when the tag is absent. Subclasses add the fields of manual and server licences on the
 * same bound token.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

/** The licence, held on the Core's bound "Licensing" object. The Core alone decides whether it is
 * valid.
 */
public class CoreLicense extends CoreInterfaceObject
{
    public CoreLicense(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
        // Every instance binds its own handle, so each must be destroyed to release it; a missing
        // Core here fails construction.
        mToken = getCoreMod().bind("Licensing", null);
    }

    public String getSerialNumber() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 96, "");
    }

    public String getLicensee() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 416, "");
    }

    /** Number of students licensed. */
    public int getLicenseCount() throws CoreMissingException
    {
        return getCoreMod().getTaggedInt(mToken, 417, 0);
    }

    /** The expiry as "yyyy-MM-dd HH:mm". */
    public String getExpiryDate() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 418, "");
    }

    /** The "Licensing" object is bound, so it is unbound. */
    @Override
    public void destroy()
    {
        try
        {
            // A missing Core is only logged, so destroy never throws.
            getCoreMod().unbind(mToken);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
    }
}
