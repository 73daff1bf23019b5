/*
 * Counts null and the zero-length string as empty; whitespace alone is not empty.
 */
package com.e1c.langtool.common;

public final class StringUtils
{
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    private StringUtils()
    {
    }
}
