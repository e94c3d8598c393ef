/*
 * Snapshot of the "General" config section. The constructor reads each key once into a field, with
 * a default per key, and save() writes all sixteen back, so edits made through the setters reach
 * the Core only together. When getCoreMod() throws in the constructor, stCore stays null and each
 * helper returns its default without calling the Core, so the object can still be shown.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

/** The tutor's settings, kept in the Core's config under "General".
 * <p>The values are read once, when the object is made; setters change only this object until
 * {@link #save()}. With the Core missing, the defaults are shown.
 */
public class Configuration extends CoreInterfaceObject
{
    /**
     * One section name for every read and write here, so the constructor and save() address the
     * same keys.
     */
    private static final String APP = "General";

    private boolean mAutomaticallyReconnect;
    private boolean mRoamingStudent;
    private boolean mPlaySound;
    private int     mThumbnailUpdateFrequency;
    private String  mSecurityKey;
    private int     mDefaultPort;
    private boolean mUseGateway;
    private String  mGatewayAddress;
    private String  mGatewayKey;
    private boolean mEnableBroadcastShow;
    private int     mBroadcastPort;
    private boolean mUseMulticast;
    private String  mMulticastAddress;
    private String  mBroadcastAddress;
    private int     mMaximumThroughput;
    private String  mSubnetsForBrowse;

    public Configuration(CoreInterfaceable coreInterfaceable)
    {
        super(coreInterfaceable);
        // Stays null if the Core is missing; the helpers below test for null instead of each read
        // catching again.
        CoreMod stCore = null;
        try
        {
            stCore = getCoreMod();
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
        }
        // Keys and defaults here must match those in save(); a key renamed in only one place would
        // be read as its default every time.
        mAutomaticallyReconnect = getBool(stCore, "AutoReconnect", true);
        mRoamingStudent = getBool(stCore, "RoamingStudents", false);
        mPlaySound = getBool(stCore, "PlayStudentSounds", true);
        mThumbnailUpdateFrequency = getInt(stCore, "ThumbnailInterval", 10);
        mSecurityKey = getString(stCore, "SecurityKey", "");
        // With nothing stored, the ports come out as 5400 and 5401, the throughput as 1024 and the
        // thumbnail interval as 10 seconds.
        mDefaultPort = getInt(stCore, "Port", 5400);
        mUseGateway = getBool(stCore, "UseGateway", false);
        mGatewayAddress = getString(stCore, "GatewayAddress", "");
        mGatewayKey = getString(stCore, "GatewayKey", "");
        mEnableBroadcastShow = getBool(stCore, "BroadcastShow", false);
        mBroadcastPort = getInt(stCore, "BroadcastPort", 5401);
        mUseMulticast = getBool(stCore, "UseMulticast", true);
        mMulticastAddress = getString(stCore, "MulticastAddress", "");
        mBroadcastAddress = getString(stCore, "BroadcastAddress", "");
        mMaximumThroughput = getInt(stCore, "MaxThroughput", 1024);
        mSubnetsForBrowse = getString(stCore, "BrowseSubnets", "");
    }

    private static boolean getBool(CoreMod pCore, String pKey, boolean pDefault)
    {
        // No range checks: whatever the config holds is taken as it is.
        return pCore == null ? pDefault : pCore.getConfigBool(APP, pKey, pDefault);
    }

    private static int getInt(CoreMod pCore, String pKey, int pDefault)
    {
        return pCore == null ? pDefault : pCore.getConfigInt(APP, pKey, pDefault);
    }

    /** Never null, since the callers compare with equals straight away. */
    private static String getString(CoreMod pCore, String pKey, String pDefault)
    {
        // The null check covers both a missing Core and a null returned by getConfigString, so the
        // getters never hand out null.
        String stValue = pCore == null ? null : pCore.getConfigString(APP, pKey, pDefault);
        return stValue == null ? pDefault : stValue;
    }

    /** Write every value to the Core's config, which keeps it over restarts of the service. */
    public void save() throws CoreMissingException
    {
        // Throws before writing anything when the Core is missing, so a missing Core never leaves
        // the keys half-written.
        CoreMod stCore = getCoreMod();
        // Values are not compared with the stored ones; every key is rewritten on each call.
        stCore.setConfigBool(APP, "AutoReconnect", mAutomaticallyReconnect);
        stCore.setConfigBool(APP, "RoamingStudents", mRoamingStudent);
        stCore.setConfigBool(APP, "PlayStudentSounds", mPlaySound);
        stCore.setConfigInt(APP, "ThumbnailInterval", mThumbnailUpdateFrequency);
        // The key is stored exactly as held. To store one made from a password, pass the result of
        // getKeyFromPassword() to setSecurityKey() first.
        stCore.setConfigString(APP, "SecurityKey", mSecurityKey);
        stCore.setConfigInt(APP, "Port", mDefaultPort);
        stCore.setConfigBool(APP, "UseGateway", mUseGateway);
        stCore.setConfigString(APP, "GatewayAddress", mGatewayAddress);
        stCore.setConfigString(APP, "GatewayKey", mGatewayKey);
        stCore.setConfigBool(APP, "BroadcastShow", mEnableBroadcastShow);
        stCore.setConfigInt(APP, "BroadcastPort", mBroadcastPort);
        stCore.setConfigBool(APP, "UseMulticast", mUseMulticast);
        stCore.setConfigString(APP, "MulticastAddress", mMulticastAddress);
        stCore.setConfigString(APP, "BroadcastAddress", mBroadcastAddress);
        stCore.setConfigInt(APP, "MaxThroughput", mMaximumThroughput);
        stCore.setConfigString(APP, "BrowseSubnets", mSubnetsForBrowse);
    }

    /** The security key the Core makes from a typed password, "" when the Core is missing. */
    public static String getKeyFromPassword(String pPassword, Configuration pConfiguration)
    {
        try
        {
            // Static, yet it needs a Configuration to reach the Core; the result is stored only
            // after setSecurityKey() and save().
            return pConfiguration.getCoreMod().encryptPassword(pPassword);
        }
        catch (CoreMissingException pCoreMissingException)
        {
            Log.e(pCoreMissingException);
            // An empty key on failure, the same as the unset default read in the constructor.
            return "";
        }
    }

    public boolean isAutomaticallyReconnectEnabled()
    {
        // Like every getter here, it shows the value as last set on this object, which can differ
        // from the stored one until save() runs.
        return mAutomaticallyReconnect;
    }

    /** Sets the value {@link #isAutomaticallyReconnectEnabled()} reads. */
    public void setAutomaticallyReconnectEnabled(boolean pAutomaticallyReconnect)
    {
        mAutomaticallyReconnect = pAutomaticallyReconnect;
    }

    public boolean isRoamingStudent()
    {
        return mRoamingStudent;
    }

    public void setRoamingStudent(boolean pRoamingStudent)
    {
        mRoamingStudent = pRoamingStudent;
    }

    /** Play sounds at the students. */
    public boolean isPlaySound()
    {
        return mPlaySound;
    }

    public void setPlaySound(boolean pPlaySound)
    {
        mPlaySound = pPlaySound;
    }

    /** Seconds between thumbnail updates. */
    public int getThumbnailUpdateFrequency()
    {
        return mThumbnailUpdateFrequency;
    }

    public void setThumbnailUpdateFrequency(int pSeconds)
    {
        // Stored as given, with no range check, so 0 or negative seconds are kept and saved too.
        mThumbnailUpdateFrequency = pSeconds;
    }

    public String getSecurityKey()
    {
        return mSecurityKey;
    }

    public void setSecurityKey(String pSecurityKey)
    {
        mSecurityKey = pSecurityKey;
    }

    public int getDefaultPort()
    {
        return mDefaultPort;
    }

    public void setDefaultPort(int pDefaultPort)
    {
        // Any int is accepted and saved under "Port".
        mDefaultPort = pDefaultPort;
    }

    public boolean isUseGateway()
    {
        return mUseGateway;
    }

    public void setUseGateway(boolean pUseGateway)
    {
        mUseGateway = pUseGateway;
    }

    public String getGatewayAddress()
    {
        return mGatewayAddress;
    }

    public void setGatewayAddress(String pGatewayAddress)
    {
        mGatewayAddress = pGatewayAddress;
    }

    public String getGatewayKey()
    {
        return mGatewayKey;
    }

    public void setGatewayKey(String pGatewayKey)
    {
        mGatewayKey = pGatewayKey;
    }

    public boolean isEnableBroadcastShow()
    {
        return mEnableBroadcastShow;
    }

    public void setEnableBroadcastShow(boolean pEnableBroadcastShow)
    {
        mEnableBroadcastShow = pEnableBroadcastShow;
    }

    public int getBroadcastPort()
    {
        return mBroadcastPort;
    }

    public void setBroadcastPort(int pBroadcastPort)
    {
        // Independent of getDefaultPort(); the two ports are stored under separate keys.
        mBroadcastPort = pBroadcastPort;
    }

    /** Broadcast Show by multicast rather than broadcast. */
    public boolean isUseMulticast()
    {
        return mUseMulticast;
    }

    public void setUseMulticast(boolean pUseMulticast)
    {
        mUseMulticast = pUseMulticast;
    }

    /** "" when unset; the callers then use their own default. */
    public String getMulticastAddress()
    {
        return mMulticastAddress;
    }

    public void setMulticastAddress(String pMulticastAddress)
    {
        // Store "" to hand the choice back to the callers' own default.
        mMulticastAddress = pMulticastAddress;
    }

    public String getBroadcastAddress()
    {
        return mBroadcastAddress;
    }

    public void setBroadcastAddress(String pBroadcastAddress)
    {
        // Kept independently of isUseMulticast(), so both addresses are stored whichever mode is
        // chosen.
        mBroadcastAddress = pBroadcastAddress;
    }

    /** One of the values of R.array.broadcastSpeed. */
    public int getMaximumThroughput()
    {
        return mMaximumThroughput;
    }

    public void setMaximumThroughput(int pMaximumThroughput)
    {
        // Stored as given; keeping it to the R.array.broadcastSpeed values is up to the caller.
        mMaximumThroughput = pMaximumThroughput;
    }

    /** Comma-separated browse entries, "" for none. */
    public String getSubnetsForBrowse()
    {
        return mSubnetsForBrowse;
    }

    public void setSubnetsForBrowse(String pSubnetsForBrowse)
    {
        // Kept as one string; splitting it on commas is left to the callers.
        mSubnetsForBrowse = pSubnetsForBrowse;
    }
}
