/*
 * Writes a session token into a new bundle under its own key and reads it back, giving -1 when the
 * key is absent.
 */
package com.zalmetix.library.clientviewer.util;

import android.os.Bundle;

/**
 * Bundle helpers of the viewer. The keys live in the common BundleUtils, which this extends, and
 * the tutor BundleUtils extends this one, so all three read and write the same bundles.
 */
public class BundleUtils extends com.zalmetix.library.common.util.BundleUtils
{
	protected static final String KEY_SESSION = "session";

	/**
	 * The session has its own key, so it is never read as the viewer's start mode (the int key).
	 */
	public static Bundle getSessionBundle(int sessionToken)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_SESSION, sessionToken);
		return bundle;
	}

	/**
	 * -1 (no session) when the bundle holds none; such a session is never connected, so the
	 * viewer closes.
	 */
	public static int getSessionFromBundle(Bundle bundle)
	{
		// Bundle.getInt also returns the default when the key holds a value of another type.
		return bundle.getInt(KEY_SESSION, -1);
	}
}
