/*
 * Lets a licence typed in by hand be written to the Core and checked there. updateLicense converts
 * a displayed expiry to the stored form, writes every field, then asks the Core to check it, after
 * which isLicenceValid reads the result. getLicenceDaysRemaining parses the stored expiry back to
 * count the days left.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A licence typed in by hand. The Core checks it and records the outcome (tag 61). */
public class CoreLicenseManual extends CoreLicense
{
    /** How the Core stores the expiry. */
    private static final String STORED_FORMAT  = "yyyy-MM-dd HH:mm";
    /** How ManualLicenseFragment shows the expiry, and hands it back on save. */
    private static final String DISPLAY_FORMAT = "EEEE, MMMM dd, yyyy";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long   DAY            = 24L * 60 * 60 * 1000;

    public CoreLicenseManual(CoreInterfaceable coreInterfaceable) throws CoreMissingException
    {
        super(coreInterfaceable);
    }

    public String getLicenceAuthorisation() throws CoreMissingException
    {
        return getCoreMod().getTaggedString(mToken, 11, "");
    }

    /** Whole days until the expiry, rounded up; 0 once expired or when the expiry is unreadable. */
    public int getLicenceDaysRemaining() throws CoreMissingException
    {
        try
        {
            // Both parsing and the current time use the default time zone; a missing expiry is "",
            // which fails to parse.
            long stLeft = new SimpleDateFormat(STORED_FORMAT, Locale.ENGLISH).parse(getExpiryDate()).getTime() - new Date().getTime();
            // Rounds up: 36 hours left gives (36h + 24h - 1ms) / 24h = 2 days, 1 ms left gives 1,
            // and exactly 48 hours gives 2.
            return stLeft > 0 ? (int) ((stLeft + DAY - 1) / DAY) : 0;
        }
        catch (ParseException pParseException)
        {
            return 0;
        }
    }

    /**
     * Hand a licence to the Core for checking. An expiry in the form the licence screen shows is
     * stored in the Core's form, so it reads back.
     */
    public void updateLicense(String pSerialNumber, int pMaxClients, String pExpiry, String pLicensee, String pAuthorisationKey) throws CoreMissingException
    {
        String stExpiry = pExpiry;
        try
        {
            // A displayed weekday-and-month text parses here and is reformatted as "yyyy-MM-dd
            // HH:mm", with the time at midnight.
            Date stDate = new SimpleDateFormat(DISPLAY_FORMAT, Locale.ENGLISH).parse(pExpiry);
            stExpiry = new SimpleDateFormat(STORED_FORMAT, Locale.ENGLISH).format(stDate);
        }
        catch (ParseException pParseException)
        {
            // Already in the stored form, or not a date: kept as typed.
        }

        // Every field is written before updateLicence, so the Core checks the new values and not
        // the old ones.
        getCoreMod().setTaggedString(mToken, 96, pSerialNumber);
        getCoreMod().setTaggedInt(mToken, 417, pMaxClients);
        getCoreMod().setTaggedString(mToken, 418, stExpiry);
        getCoreMod().setTaggedString(mToken, 416, pLicensee);
        getCoreMod().setTaggedString(mToken, 11, pAuthorisationKey);
        getCoreMod().updateLicence(mToken);
    }

    /** Did the Core accept the licence (tag 61 set by updateLicence)? */
    public boolean isLicenceValid() throws CoreMissingException
    {
        // Any non-zero value counts as accepted; before any check the tag defaults to 0.
        return getCoreMod().getTaggedInt(mToken, 61, 0) != 0;
    }
}
