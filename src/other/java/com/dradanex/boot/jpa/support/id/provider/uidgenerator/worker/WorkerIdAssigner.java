package com.dradanex.boot.jpa.support.id.provider.uidgenerator.worker;

import com.dradanex.boot.jpa.support.id.common.WorkerAssigner;

/**
 * 返回workerId的工厂<br>
 * <br>
 */
public interface WorkerIdAssigner extends WorkerAssigner {

    /**
     * 分配一个workerId
     *
     * @return an assigned and unique worker id
     */
    long assignWorkerId();

}
