/*
 * Runs a supplier asynchronously, starting a new virtual thread for each task instead of using the
 * common ForkJoin pool.
 */
package com.af.v4.system.common.core.context;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * <p>虚拟线程上下文，每个任务在新的虚拟线程上执行</p>
 */
public final class GlobalVisualThreadContext {

    public static <T> CompletableFuture<T> runAsync(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, Thread.ofVirtual()::start);
    }
}
