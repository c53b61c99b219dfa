/*
 * The four environments an application can declare itself running in.
 */
package com.af.v4.system.common.core.enums;

/**
 * <p>运行环境类型</p>
 */
public enum EnvType {
    LOCAL, DEV, TEST, PROD
}
