/*
 * A single static semaphore of 100 permits, shared process-wide.
 */
package com.af.v4.system.common.core.context;

import java.util.concurrent.Semaphore;

/**
 * <p>全局信号量，限制IO型任务的并发数</p>
 */
public final class GlobalSemaphore {

    public static final Semaphore IO_SEMAPHORE = new Semaphore(100);
}
