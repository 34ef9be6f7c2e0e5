package com.dradanex.boot.data.support.id.provider.snowflake.assigner;

import com.dradanex.boot.data.support.id.common.WorkerAssigner;

/**
 * <p>Description: 雪花算法的workerId、数据中心ID分配器（集群须保证二者组合唯一）</p>
 */
public interface SnowflakeWorkerAssigner extends WorkerAssigner {

    /**
     * 获取workerId
     *
     * @return workerId，0~31
     */
    long getWorkerId();

    /**
     * 获取数据中心ID
     *
     * @return 数据中心ID，0~31
     */
    long getDataCenterId();
}
