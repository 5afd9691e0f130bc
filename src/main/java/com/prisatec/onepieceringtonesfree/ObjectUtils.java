/*
 * Compares possibly null values: two nulls are equal, and one null never matches.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Null-safe comparison of two values.
 */
final class ObjectUtils
{
    private ObjectUtils() { }

    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
