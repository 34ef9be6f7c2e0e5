package com.dradanex.boot.data.support.id.provider.uidgenerator.worker;

import com.dradanex.boot.data.support.id.common.WorkerAssigner;

/**
 * <p>Description: 指定workerId接口（集群须保证唯一性）</p>
 */
public interface WorkerIdAssigner extends WorkerAssigner {

    /**
     * 指定WorkerId
     *
     * @return workerId
     */
    long assignWorkerId();

}
