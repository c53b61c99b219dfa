/*
 * Runs named logic scripts. Each run looks up the script's resource, checks its permissions and
 * roles, builds a parameter map from the plugin map plus call context, and evaluates the source
 * through Expression. Text parameters are first parsed into a JSONObject. Async runs go through a
 * virtual-thread runner gated by a semaphore, and remote runs call another service by name through
 * a Feign client. Local and remote runs both pass through logicMonitor, which applies the data
 * source, wraps failures into a LogicException carrying the name, path and params, and logs the
 * elapsed time. The cache methods delete Redis keys built from the logic name and a key or
 * pattern.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.context.GlobalSemaphore;
import com.af.v4.system.common.core.context.GlobalVisualThreadContext;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.security.auth.AuthUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StopWatch;

/**
 * <p>Logic服务实现类，提供Logic的运行能力</p>
 * <p>支持本地执行、远程调用、异步执行、事务管理和缓存机制</p>
 */
@Primary
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService implements ILogicServiceProxy {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    /**
     * This log4j logger is handed to every script as the "log" parameter; LOGGER is used only for
     * the service's own messages.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper logicMapper;
    private final ApplicationService applicationService;
    private final RedisService redisService;
    private final PlatformTransactionManager transactionManager;
    
    public LogicService(
            DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory,
            LogicMapper logicMapper,
            ApplicationService applicationService,
            RedisService redisService,
            PlatformTransactionManager transactionManager) {
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.applicationService = applicationService;
        this.redisService = redisService;
        this.transactionManager = transactionManager;
    }
    
    /**
     * <p>获取数据源名称，按优先级：传入参数 > 资源配置 > 当前会话数据源</p>
     * 
     * @param dataSourceName 传入的数据源名称
     * @param resource Logic资源对象
     * @return 最终使用的数据源名称
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource resource) {
        // Example: a null argument with a resource data source of "ds1" gives "ds1". If both are
        // null, the data source currently set on DynamicDataSource is used.
        return dataSourceName != null ? dataSourceName : 
               (resource.getDataSource() != null ? resource.getDataSource() : DynamicDataSource.getDataSource());
    }
    
    @Override
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }
    
    @Override
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);

        // The alias, not the requested name, is what appears in the logs and in any LogicException
        // built for this run.
        String name = resource.getAlias();
        boolean cache = resource.isCache();
        String dataSource = getDataSourceName(dataSourceName, resource);
            
        LOGGER.info("执行Logic[{}]，isSupportCache: {}，params: {}，dataSource：{}",
            name, cache, param, dataSource);

        // The check runs before monitoring starts, so anything it throws escapes directly instead
        // of being wrapped into a LogicException.
        performAuthorizationCheck(resource);

        // Deprecation warnings are logged only in the LOCAL environment; in other environments a
        // deprecated logic runs without notice.
        if (applicationService.getEnvType() == EnvType.LOCAL && resource.isDeprecated()) {
            String replacedBy = resource.getReplacedBy();
            if (replacedBy != null) {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除，请迁移到新API[{}]", name, replacedBy);
            } else {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除", name);
            }
        }

        String source = resource.getSource();

        // The plugin map is copied into a new HashMap, so the per-call entries below never change
        // the shared plugin map. They replace any plugin entry with the same key.
        Map<String, Object> params = new HashMap<>(SpringUtils.getBean(PluginMapper.class).getPluginMap());
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationService.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // Scripts receive this service as "logic", so they can start nested logic runs.
        params.put("logic", this);

        // The source is evaluated inside the monitor so it runs under the chosen data source and
        // its failures are wrapped with this logic's name, path and params.
        return logicMonitor(name, resource.getPath(), dataSource, param.toString(), () -> {
            return runExpression(source, params);
        });
    }
    
    @Override
    public Object run(String name, JSONObject param) {
        // A null data source makes the resolution fall back to the resource's setting, then to the
        // session's.
        return run(name, param, null);
    }
    
    @Override
    public Object run(String name, String paramsText) {
        return run(name, buildLogicParams(paramsText));
    }
    
    // === 异步执行方法 ===
    
    @Override
    public CompletableFuture<Object> runAsync(String name, JSONObject param, Semaphore semaphore) {
        // Arguments are checked on the caller's thread, so bad input throws at once rather than
        // producing a future.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Logic 名称不能为空");
        }
        if (param == null) {
            throw new IllegalArgumentException("参数不能为空");
        }

        // 1. 动态获取或使用预设信号量
        // 如果传入的信号量为 null，则使用默认 IO 信号量
        Semaphore finalSemaphore = (semaphore == null) ? GlobalSemaphore.IO_SEMAPHORE : semaphore;

        // 2. 使用虚拟线程创建任务
        return GlobalVisualThreadContext.runAsync(() -> {
            // The permit is acquired inside the task, so the caller never blocks; only the virtual
            // thread waits for a free permit.
            try {
                // 3. 获取信号量许可 (如果已满则在此阻塞)
                // 虚拟线程在此阻塞时不会占用底层的操作系统线程
                finalSemaphore.acquire();
                // The inner try is entered only after acquire succeeds. An interrupted acquire
                // therefore never reaches release, which would otherwise hand back a permit that
                // was never taken.
                try {
                    // 4. 执行业务逻辑
                    return run(name, param);
                } finally {
                    // 5. 释放信号量 (在 finally 中保证资源释放)
                    finalSemaphore.release();
                }
            } catch (InterruptedException e) {
                // 6. 处理信号量中断异常
                LOGGER.error("线程中断异常. Logic 名称: {}", name, e);
                // The interrupt flag is restored before the exception is thrown, so code further
                // up can still see that the thread was interrupted.
                Thread.currentThread().interrupt(); // 重置中断标志
                throw new ServiceException("任务在等待信号量时被中断");
            }
        });
    }
    
    @Override
    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // A null semaphore makes the three-argument overload use GlobalSemaphore.IO_SEMAPHORE.
        return runAsync(name, param, null);
    }
    
    @Override
    public CompletableFuture<Object> runAsync(String name, String paramsText) {
        return runAsync(name, buildLogicParams(paramsText));
    }
    
    @Override
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);

        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, null, params, () -> {
            // The Feign client is looked up by service name on every call, inside the monitor, so
            // lookup failures are wrapped like call failures.
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }
    
    @Override
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        // The JSON object is serialized and sent through the text overload.
        return this.remoteRun(serviceName, logicName, params.toString());
    }
    
    @Override
    public Object runExpression(String source, Map<String, Object> params) {
        // Every local run evaluates its source through this method with the prepared parameter
        // map.
        return Expression.run(source, params);
    }

    /**
     * Examples: "<a/>" gives {"xml":"<a/>"}. "[1,2]" gives {"arr":[1,2]}. "{\"data\":{\"x\":1}}"
     * is unwrapped to {"x":1} plus standardData. A bare scalar such as "42" throws
     * IllegalArgumentException.
     */
    private JSONObject buildLogicParams(String text) {
        JSONObject param = null;
        text = text.trim();
        if (text.startsWith("<") && text.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", text);
        } else {
            Object json = new JSONTokener(text).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // Unwrapping happens only when "data" is present, not JSON null, and the only key.
                // "{\"data\":{},\"y\":2}" is kept whole, and "{\"data\":5}" is kept because its
                // value is not an object.
                if (!param.isNull("data") && param.keySet().size() == 1) {
                    if (param.get("data") instanceof JSONObject dataParam) {
                        param = dataParam;
                        // The original text is parsed again because param now points at the inner
                        // object. standardData keeps the full outer envelope as a string.
                        param.put("standardData", new JSONObject(text).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                param.put("arr", jsonArray);
            } else {
                throw new IllegalArgumentException("参数格式错误");
            }
        }
        return param;
    }

    private List<LogicException> exceptions = new ArrayList<>();

    private Object logicMonitor(String name, String path, String dataSource,
                                String params, Supplier<Object> business) {
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            // The supplier runs with dataSource applied through DynamicDataSource.withDataSource.
            return DynamicDataSource.withDataSource(dataSource, business);
        } catch (Exception e) {
            // Every Exception from the business code, checked or unchecked, leaves as a
            // LogicException carrying the name, path and params.
            throw buildLogicException(name, path, params, e);
        } finally {
            stopWatch.stop();
            // Timing is logged in finally, so failed runs are timed as well.
            logExecutionTime(name, stopWatch);
        }
    }

    private void logExecutionTime(String name, StopWatch stopWatch) {
        final long elapsedTime = stopWatch.getTotalTimeMillis();
        final String message = "Logic[" + name + "]处理耗时:" + elapsedTime + "ms";
        // At 8000 ms or more the message is logged as an error, from 4000 ms as a warning, below
        // that as info. For example, 5200 ms gives a warning.
        if (elapsedTime >= 8 * 1000) {
            LOGGER.error(message);
        } else if (elapsedTime >= 4000) {
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
    }

    private Object runWithTransaction(Supplier<Object> business) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
        
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            Object result = business.get();
            transactionManager.commit(status);
            return result;
        } catch (Exception e) {
            transactionManager.rollback(status);
            throw e;
        }
    }

    // 专门用于构建 LogicException 的方法
    private LogicException buildLogicException(String logicName, String logicPath, String logicParams, Exception ex) {
        // The search starts from the cause of ex, not from ex itself. A LogicException thrown
        // directly with no cause therefore falls through to the generic wrapper at the end.
        Throwable cause = ex.getCause();
        
        // 递归查找直到找到最后一层的LogicException
        LogicException originalLogicException = findOriginalLogicException(cause);
        
        // When a LogicException is found anywhere below, its code is kept and it is attached to
        // the new exception together with ex, the name, the params and the path.
        if (originalLogicException != null) {
            // 直接透传最后一层的LogicException信息，但需要更新异常链
            return new LogicException(
                    ex,
                    originalLogicException.getCode(),
                    logicName,
                    logicParams,
                    logicPath,
                    originalLogicException
            );
        }
        
        // 如果没有找到LogicException，按原逻辑处理
        if (cause instanceof LogicException originalException) {
            return new LogicException(
                    originalException.getMessage(),
                    originalException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath,
                    originalException
            );
        } else if (cause instanceof ServiceException originalException) {
            // A ServiceException cause whose chain holds no LogicException passes its message and
            // code on.
            return new LogicException(
                    originalException.getMessage(),
                    originalException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath
            );
        }

        // Any other failure is wrapped with a null code and no inner LogicException.
        return new LogicException(
                ex,
                null,
                logicName,
                logicParams,
                logicPath,
                null
        );
    }
    
    /**
     * 递归查找最后一层的 LogicException
     * @param throwable 异常对象
     * @return 最后一层的 LogicException，如果找不到则返回 null
     */
    private LogicException findOriginalLogicException(Throwable throwable) {
        // A null throwable means the end of the chain without a LogicException.
        if (throwable == null) {
            return null;
        }
        
        // 如果当前异常是 LogicException，继续查找其最深层的 LogicException
        if (throwable instanceof LogicException currentException) {
            // 检查更深层的异常链
            Throwable currentCause = currentException.getCause();
            // The loop skips non-LogicException links and recurses at the first LogicException
            // below. Example: for the chain LogicException A, then IOException, then
            // LogicException B, the result is B.
            while (currentCause != null) {
                if (currentCause instanceof LogicException causeException) {
                    LogicException deeperException = findOriginalLogicException(currentCause);
                    if (deeperException != null) {
                        return deeperException;
                    }
                    return causeException; // 返回更深层的异常
                }
                currentCause = currentCause.getCause();
            }
            
            return currentException; // 当前异常就是最深层的异常
        }
        
        // 如果当前异常不是 LogicException，递归检查其原因
        return findOriginalLogicException(throwable.getCause());
    }

    @Override
    public void deleteCache(String logicName) {
        // The "*" pattern matches every cached entry of this logic, whatever its parameters.
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, "*");
        redisService.deleteKeysByPatternSafely(cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    @Override
    public void deleteCache(String logicName, String cacheKey) {
        // This key is the logic name and the caller's key joined by "-", built directly rather
        // than through CacheKey.
        redisService.delete(logicName + "-" + cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    @Override
    public void deleteCache(String logicName, JSONObject params) {
        // Params are sorted by key before encoding, so key order does not change the cache key.
        // {"b":2,"a":1} and {"a":1,"b":2} both encode "{a=1, b=2}".
        final String cacheKey = ConvertTools.base64Encode(new TreeMap<>(params.toMap()).toString()
                .getBytes(StandardCharsets.UTF_8));
        redisService.delete(logicName + "-" + cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    /**
     * Permissions are checked before roles. A null or empty array skips its check. Logical.AND
     * calls the all-of check, and any other value, null included, calls the any-of check.
     */
    private void performAuthorizationCheck(LogicMapper.LogicResource resource) {
        String[] permissions = resource.getPermissions();
        String[] roles = resource.getRoles();
        if (permissions != null && permissions.length > 0) {
            Logical permissionLogic = resource.getPermissionLogic();
            if (permissionLogic == Logical.AND) {
                AuthUtil.checkPermiAnd(permissions);
            } else {
                AuthUtil.checkPermiOr(permissions);
            }
        }
        if (roles != null && roles.length > 0) {
            Logical roleLogic = resource.getRoleLogic();
            if (roleLogic == Logical.AND) {
                AuthUtil.checkRoleAnd(roles);
            } else {
                AuthUtil.checkRoleOr(roles);
            }
        }
    }
}
