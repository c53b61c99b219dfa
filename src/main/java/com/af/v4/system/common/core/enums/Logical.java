/*
 * Chooses whether every listed grant is required or one suffices.
 */
package com.af.v4.system.common.core.enums;

/**
 * <p>权限校验的组合方式</p>
 */
public enum Logical {
    AND, OR
}
