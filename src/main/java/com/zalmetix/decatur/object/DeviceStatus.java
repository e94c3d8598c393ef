/*
 * Publishes this tablet's identity to the Core once, at construction, and afterwards updates the
 * network tags as the service reports changes. The identity tags are written right after binding.
 * adviseWlan and adviseNetworkDisconnected share tag 305 for the signal level.
 */
package com.zalmetix.decatur.object;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/** This tablet as the Core's bound "Device" object: its make and model, and the network state the
 * service advises.
 */
public class DeviceStatus extends CoreInterfaceObject
{
    public DeviceStatus(CoreInterfaceable coreInterfaceable, Context pContext) throws CoreMissingException
    {
        super(coreInterfaceable);
        mToken = getCoreMod().bind("Device", null);
        getCoreMod().setTaggedString(mToken, 423, Build.MANUFACTURER);
        getCoreMod().setTaggedString(mToken, 424, Build.MODEL);
        // 10 is Android.
        getCoreMod().setTaggedInt(mToken, 86, 10);
        // ANDROID_ID can come back null, and an empty string is stored in that case.
        String stSerial = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        getCoreMod().setTaggedString(mToken, 96, stSerial == null ? "" : stSerial);
    }

    /**
     * @param pLevel WLAN signal level, 0 to 99.
     * @param pSsid  Name of the WLAN.
     */
    public void adviseWlan(int pLevel, String pSsid) throws CoreMissingException
    {
        getCoreMod().setTaggedInt(mToken, 305, pLevel);
        getCoreMod().setTaggedString(mToken, 304, pSsid);
    }

    /** The network is back: the tutor announces itself again, so students can reconnect. */
    public void adviseNetworkConnected() throws CoreMissingException
    {
        // Only the tutor announcement is refreshed; the WLAN level stays at -1 until adviseWlan
        // runs again.
        getCoreMod().refreshTutor();
    }

    /** The network is gone; the WLAN level becomes unknown. */
    public void adviseNetworkDisconnected() throws CoreMissingException
    {
        // The SSID in tag 304 is left as it was.
        getCoreMod().setTaggedInt(mToken, 305, -1);
    }

    public void unbind() throws CoreMissingException
    {
        getCoreMod().unbind(mToken);
    }
}
