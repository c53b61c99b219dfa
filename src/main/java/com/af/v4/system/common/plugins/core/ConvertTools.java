/*
 * Plugin that turns a byte array into standard Base64 text.
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;

/**
 * <p>转换工具插件</p>
 */
public class ConvertTools {

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
