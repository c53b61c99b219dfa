/*
 * Lets code outside injection look up beans: Spring hands its context to this component at startup
 * and it is kept in a static field.
 */
package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * <p>从运行中的Spring容器获取Bean</p>
 */
@Component
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Throws a NullPointerException if called before Spring has set the context.
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
