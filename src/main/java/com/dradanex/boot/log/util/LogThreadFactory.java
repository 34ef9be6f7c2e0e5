/*
 * Lazily builds one shared ThreadPoolExecutor from the thread-pool settings in LogProperties and
 * returns that same pool on every later call.
 */
package com.dradanex.boot.log.util;

import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;

import java.util.concurrent.ThreadPoolExecutor;

/** 日志输出线程池工厂
 **/
public class LogThreadFactory {

    private static ThreadPoolExecutor executor;

    public static ThreadPoolExecutor getThreadPool(LogProperties logProperties) {
        if(executor != null) return executor;
        synchronized (LogThreadFactory.class) {
            // The recheck under the lock stops two racing first callers from each creating a pool.
            if(executor != null) return executor;
            LogProperties.ThreadPool props = logProperties.getThreadPool();
            // Only the first caller's settings count; later arguments are ignored.
            executor = ThreadPoolHolder.createThreadPool(props.getThreadNamePrefix(), props.getCoreSize(), props.getMaxSize());
            return executor;
        }
    }
}
