/*
 * Joins Logic name and key with a hyphen: sum and a give sum-a.
 */
package com.af.v4.system.common.resource.constant;

/**
 * <p>缓存键</p>
 */
public final class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String key) {
        return logicName + "-" + key;
    }
}
