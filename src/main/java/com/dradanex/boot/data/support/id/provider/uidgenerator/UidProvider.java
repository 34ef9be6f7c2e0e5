package com.dradanex.boot.data.support.id.provider.uidgenerator;

import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.WorkerIdAssigner;
import com.dradanex.boot.provider.CloudtIdCreator;

/**
 * <p>Description: 基于uid-generator的ID生成器</p>
 */
public class UidProvider implements CloudtIdCreator {

    private final UidGenerator uidGenerator;
    private final WorkerIdAssigner workerIdAssigner;

    public UidProvider(UidGenerator uidGenerator, WorkerIdAssigner workerIdAssigner) {
        this.uidGenerator = uidGenerator;
        this.workerIdAssigner = workerIdAssigner;
    }

    @Override
    public Long create() {
        return uidGenerator.getUID();
    }

    @Override
    public void refreshWorkerAssigner() {
        workerIdAssigner.refreshAlive();
    }

    @Override
    public void destroy() {
        workerIdAssigner.destroy();
    }
}
