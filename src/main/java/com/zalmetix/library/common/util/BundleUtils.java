/*
 * Static helpers that put one int, int array, string or boolean into a Bundle under a fixed key
 * per type, and read it back with a default when the bundle or the value is missing. The add
 * methods return the bundle they were given, so calls can be chained.
 */
package com.zalmetix.library.common.util;

import android.os.Bundle;

import java.util.List;

/**
 * Puts single values into bundles and reads them back. The clientviewer and tutor BundleUtils
 * extend this class, so every bundle written by one of them is read with the same keys by the
 * others.
 */
public class BundleUtils
{
    /**
     * One key per type, so a bundle holds at most one value of each type and a second put replaces
     * the first.
     */
    protected static final String KEY_INT = "int";
    protected static final String KEY_INT_ARRAY = "intArray";
    protected static final String KEY_STRING = "string";
    protected static final String KEY_BOOLEAN = "boolean";

    public static Bundle getBundleFromInt(int value)
    {
        // A new Bundle each call, so callers may add more values to it.
        return addIntToBundle(new Bundle(), value);
    }

    public static Bundle addIntToBundle(Bundle bundle, int value)
    {
        bundle.putInt(KEY_INT, value);
        return bundle;
    }

    /**
     * 0 when the bundle is null or holds no int.
     */
    public static int getIntFromBundle(Bundle bundle)
    {
        if (bundle == null)
            return 0;
        // A stored 0 and a missing value read back the same.
        return bundle.getInt(KEY_INT, 0);
    }

    public static Bundle addIntArrayToBundle(Bundle bundle, int[] values)
    {
        bundle.putIntArray(KEY_INT_ARRAY, values);
        return bundle;
    }

    /**
     * Stored as an int[], so getIntArrayFromBundle reads the list back.
     */
    public static Bundle addIntListToBundle(Bundle bundle, List<Integer> values)
    {
        // Converted before storing; the list must not hold null elements.
        return addIntArrayToBundle(bundle, CollectionUtils.convertIntegerListToArray(values));
    }

    /**
     * Null when the bundle is null or holds no array.
     */
    public static int[] getIntArrayFromBundle(Bundle bundle)
    {
        if (bundle == null)
            return null;
        // Returns the stored array itself; changes to it show in the bundle.
        return bundle.getIntArray(KEY_INT_ARRAY);
    }

    public static Bundle getBundleFromString(String value)
    {
        Bundle bundle = new Bundle();
        // The same key as getStringFromBundle, so the value round-trips.
        bundle.putString(KEY_STRING, value);
        return bundle;
    }

    public static String getStringFromBundle(Bundle bundle)
    {
        if (bundle == null)
            return null;
        return bundle.getString(KEY_STRING);
    }

    public static Bundle getBundleFromBoolean(boolean value)
    {
        return addBooleanToBundle(new Bundle(), value);
    }

    public static Bundle addBooleanToBundle(Bundle bundle, boolean value)
    {
        bundle.putBoolean(KEY_BOOLEAN, value);
        return bundle;
    }

    /**
     * False when the bundle is null or holds no boolean.
     */
    public static boolean getBooleanFromBundle(Bundle bundle)
    {
        if (bundle == null)
            return false;
        // A stored false and a missing value read back the same.
        return bundle.getBoolean(KEY_BOOLEAN, false);
    }
}
