/*
 * Wraps Spring Cloud's FeignClientBuilder so code can get a client for any interface, aimed at a
 * service name chosen at runtime rather than fixed by an annotation.
 */
package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <p>按服务名动态创建Feign客户端，服务名由LoadBalancer解析</p>
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    /**
     * Builds a fresh client on every call; nothing is cached between calls.
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
