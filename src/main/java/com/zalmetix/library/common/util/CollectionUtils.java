/*
 * Copies collections into primitive arrays, element by element and in order.
 */
package com.zalmetix.library.common.util;

import java.util.List;

/**
 * Conversions between collections and arrays.
 */
public class CollectionUtils
{
    public static int[] convertIntegerListToArray(List<Integer> list)
    {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
        {
            // Unboxing a null element throws.
            array[i] = list.get(i);
        }
        return array;
    }
}
