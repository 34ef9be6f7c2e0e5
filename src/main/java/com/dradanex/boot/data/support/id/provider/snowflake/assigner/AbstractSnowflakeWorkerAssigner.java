package com.dradanex.boot.data.support.id.provider.snowflake.assigner;

import com.dradanex.cloudt.context.util.SystemUtil;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

/**
 * <p>Description: 抽象的雪花算法workerId分配器</p>
 * 数据中心ID(5位)与workerId(5位)合为一个序号分配：序号 = 数据中心ID << 5 | workerId，共1024个
 */
abstract class AbstractSnowflakeWorkerAssigner implements SnowflakeWorkerAssigner {

    private static final int WORKER_BITS = 5;
    private static final long MAX_NO = 1L << (WORKER_BITS * 2);
    private static final int MAX_RETRY_TIMES = 100;

    /**
     * 已分配的序号
     */
    protected long no;

    @Override
    public long getWorkerId() {
        return workerIdOf(no);
    }

    @Override
    public long getDataCenterId() {
        return dataCenterIdOf(no);
    }

    protected static long workerIdOf(long no) {
        return no & ~(-1L << WORKER_BITS);
    }

    protected static long dataCenterIdOf(long no) {
        return no >> WORKER_BITS;
    }

    protected static long noOf(long dataCenterId, long workerId) {
        return dataCenterId << WORKER_BITS | workerId;
    }

    /**
     * 从未使用的序号中随机选取并占用，最多尝试RETRY_FACTORY次
     *
     * @param used   已知已使用的序号
     * @param occupy 占用序号，成功返回true
     * @return 占用的序号
     */
    protected long assign(Set<Long> used, LongPredicate occupy) {
        List<Long> free = LongStream.range(0, MAX_NO).filter(n -> !used.contains(n)).boxed().collect(Collectors.toList());
        Collections.shuffle(free);
        for (Long candidate : free.subList(0, Math.min(MAX_RETRY_TIMES, free.size()))) {
            if (occupy.test(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("雪花算法workerId分配失败，已无可用的workerId");
    }

    protected String getIp() {
        InetAddress address = SystemUtil.getCurrentAddress();
        return address == null ? "127.0.0.1" : address.getHostAddress();
    }
}
