package com.dradanex.boot.data.support.id.common;

/**
 * <p>Description: workerId分配器（集群须保证唯一性）</p>
 */
public interface WorkerAssigner {

    /**
     * 刷新已分配workerId的存活时间
     */
    void refreshAlive();

    /**
     * 释放已分配的workerId
     */
    void destroy();
}
