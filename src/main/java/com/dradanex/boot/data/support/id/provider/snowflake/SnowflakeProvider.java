package com.dradanex.boot.data.support.id.provider.snowflake;

import cn.hutool.core.lang.Snowflake;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.provider.snowflake.assigner.SnowflakeWorkerAssigner;
import com.dradanex.boot.provider.CloudtIdCreator;

import org.slf4j.Logger;

/**
 * <p>Description: 基于雪花算法（hutool Snowflake）的ID生成器</p>
 */
public class SnowflakeProvider implements CloudtIdCreator {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(SnowflakeProvider.class);

    private final SnowflakeWorkerAssigner workerAssigner;
    private volatile Snowflake snowflake;

    public SnowflakeProvider(SnowflakeWorkerAssigner workerAssigner) {
        this.workerAssigner = workerAssigner;
        this.snowflake = new Snowflake(workerAssigner.getWorkerId(), workerAssigner.getDataCenterId());
        logger.info("ID生成器【snowflake】已就绪，dataCenterId={}，workerId={}",
                workerAssigner.getDataCenterId(), workerAssigner.getWorkerId());
    }

    @Override
    public Long create() {
        return snowflake.nextId();
    }

    @Override
    public void refreshWorkerAssigner() {
        long workerId = workerAssigner.getWorkerId();
        long dataCenterId = workerAssigner.getDataCenterId();
        workerAssigner.refreshAlive();
        if (workerId != workerAssigner.getWorkerId() || dataCenterId != workerAssigner.getDataCenterId()) {
            this.snowflake = new Snowflake(workerAssigner.getWorkerId(), workerAssigner.getDataCenterId());
            logger.info("ID生成器【snowflake】已切换，dataCenterId={}，workerId={}",
                    workerAssigner.getDataCenterId(), workerAssigner.getWorkerId());
        }
    }

    @Override
    public void destroy() {
        workerAssigner.destroy();
    }
}
