/*
 * Runs a script text with Apache Commons JEXL 3, exposing each params entry as a script variable.
 */
package com.af.v4.system.common.expression;

import java.util.Map;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * <p>替身：代替af表达式引擎，交给Apache Commons JEXL 3执行，参数即脚本变量</p>
 */
public final class Expression {

    /**
     * One shared engine: strict and not silent, so undefined variables and errors throw instead of
     * yielding null; up to 256 parsed scripts are cached, and scripts may call any Java class.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).cache(256).create();

    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
