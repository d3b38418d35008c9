/*
 * Folds a value's hash into a seed multiplied by 31; null adds 0.
 */
package com.qiniu.droid.rtc.http;

public class HashUtils {

    public static int combineHash(int seed, Object value) {
        return seed * 31 + (value == null ? 0 : value.hashCode());
    }
}
