package com.dradanex.boot.data.support.id.provider.uidgenerator.worker;

import com.dradanex.boot.data.support.id.config.IdProperties;

/**
 * <p>Title: ManualWorkerIdAssigner</p>
 * <p>Description: 手动配置的UID WorkerIdAssigner实现（elitesland.id.worker-id）</p>
 */
public class ManualWorkerIdAssigner implements WorkerIdAssigner {

    private final IdProperties idProperties;

    public ManualWorkerIdAssigner(IdProperties idProperties) {
        this.idProperties = idProperties;
    }

    @Override
    public long assignWorkerId() {
        return idProperties.getWorkerId();
    }

    @Override
    public void refreshAlive() {
    }

    @Override
    public void destroy() {
    }
}
