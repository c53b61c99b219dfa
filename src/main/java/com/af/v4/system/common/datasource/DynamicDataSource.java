/*
 * Routes JDBC connections among data sources built from the af.datasource map of name to URL.
 * withDataSource sets a name for the current thread around a block, and determineCurrentLookupKey
 * reads it on each connection request, falling back to the first configured entry.
 */
package com.af.v4.system.common.datasource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * <p>动态数据源，按当前线程选定的名称路由，第一个为默认</p>
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Per-thread override; null means the default applies.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static String defaultName;

    public DynamicDataSource(Environment environment) {
        // get() throws when af.datasource is absent, and iterator().next() below throws when it is
        // empty, so at least one entry is required.
        Map<String, String> urls = Binder.get(environment)
                .bind("af.datasource", Bindable.mapOf(String.class, String.class)).get();
        Map<Object, Object> targets = new LinkedHashMap<>();
        urls.forEach((name, url) -> targets.put(name, DataSourceBuilder.create().url(url).build()));
        // The default is whichever key binding yields first; LinkedHashMap keeps that order for
        // the targets too.
        defaultName = urls.keySet().iterator().next();
        setTargetDataSources(targets);
        setDefaultTargetDataSource(targets.get(defaultName));
    }

    public static String getDataSource() {
        String name = CURRENT.get();
        return name != null ? name : defaultName;
    }

    /**
     * A null name keeps the caller's current choice. Nested calls unwind: slave inside a master
     * block returns to master afterwards.
     */
    public static Object withDataSource(String name, Supplier<Object> business) {
        String before = CURRENT.get();
        if (name != null) {
            CURRENT.set(name);
        }
        try {
            return business.get();
        } finally {
            // Restores the previous value even when business throws, so a failure cannot leak its
            // choice into later work on this thread.
            CURRENT.set(before);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }
}
