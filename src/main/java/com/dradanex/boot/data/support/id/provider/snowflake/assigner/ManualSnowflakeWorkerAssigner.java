package com.dradanex.boot.data.support.id.provider.snowflake.assigner;

import com.dradanex.boot.data.support.id.config.IdProperties;

/**
 * <p>Description: 手动配置的雪花算法workerId（elitesland.id.worker-id、elitesland.id.data-center-id）</p>
 */
public class ManualSnowflakeWorkerAssigner implements SnowflakeWorkerAssigner {

    private final IdProperties idProperties;

    public ManualSnowflakeWorkerAssigner(IdProperties idProperties) {
        this.idProperties = idProperties;
    }

    @Override
    public long getWorkerId() {
        return idProperties.getWorkerId();
    }

    @Override
    public long getDataCenterId() {
        return idProperties.getDataCenterId();
    }

    @Override
    public void refreshAlive() {
    }

    @Override
    public void destroy() {
    }
}
