/*
 * Declares what other code can do with Logic scripts by name: check that one exists, run it
 * synchronously or as a CompletableFuture with JSON or text parameters and an optional data source
 * or semaphore, run it on another service, evaluate a bare expression with variables, and remove
 * cached results for a whole Logic, one key, or the key derived from parameters.
 */
package com.af.v4.system.common.core.proxy.logic;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * <p>Logic服务接口</p>
 */
public interface ILogicServiceProxy {

    boolean has(String logicName);

    Object run(String logicName, JSONObject param, String dataSourceName);

    Object run(String name, JSONObject param);

    Object run(String name, String paramsText);

    CompletableFuture<Object> runAsync(String name, JSONObject param, Semaphore semaphore);

    CompletableFuture<Object> runAsync(String name, JSONObject param);

    CompletableFuture<Object> runAsync(String name, String paramsText);

    JSONObject remoteRun(String serviceName, String logicName, String params);

    JSONObject remoteRun(String serviceName, String logicName, JSONObject params);

    Object runExpression(String source, Map<String, Object> params);

    void deleteCache(String logicName);

    void deleteCache(String logicName, String cacheKey);

    void deleteCache(String logicName, JSONObject params);
}
