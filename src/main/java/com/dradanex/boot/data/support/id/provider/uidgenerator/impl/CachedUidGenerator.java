package com.dradanex.boot.data.support.id.provider.uidgenerator.impl;

import cn.hutool.core.thread.NamedThreadFactory;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.provider.uidgenerator.UidGenerator;
import com.dradanex.boot.data.support.id.provider.uidgenerator.buffer.BufferedUidProvider;
import com.dradanex.boot.data.support.id.provider.uidgenerator.buffer.RingBuffer;
import com.dradanex.boot.data.support.id.provider.uidgenerator.exception.UidGenerateException;
import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.WorkerIdAssigner;
import com.dradanex.cloudt.context.util.DatetimeUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * <p>Description: 缓存式UID生成器</p>
 * UID的位分配为：符号位(1) | 相对epoch的秒数(timeBits) | workerId(workerBits) | 序列号(seqBits)。
 * 每次按秒生成该秒的全部UID放入{@link RingBuffer}，剩余少于paddingFactor%时异步填充，取空时同步填充；
 * 填充的秒数逐次递增（不小于当前时间），并发高时借用未来的秒数。
 */
public class CachedUidGenerator implements UidGenerator, InitializingBean, DisposableBean {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(CachedUidGenerator.class);

    private int timeBits;
    private int workerBits;
    private int seqBits;
    private int boostPower;
    private int paddingFactor;
    private String epochStr;
    private WorkerIdAssigner workerIdAssigner;

    private long epochSeconds;
    private long maxSequence;
    private long workerId;
    private int paddingThreshold;
    private RingBuffer ringBuffer;
    private ExecutorService paddingExecutor;
    private final BufferedUidProvider uidProvider = this::allocateSecond;
    private final AtomicLong lastSecond = new AtomicLong();
    private final AtomicBoolean padding = new AtomicBoolean();

    @Override
    public void afterPropertiesSet() {
        Assert.isTrue(timeBits + workerBits + seqBits == 63, "uid参数配置有误，timeBits + workerBits + seqBits = 63");
        Assert.isTrue(seqBits + boostPower <= 24, "uid参数配置有误，seqBits + boostPower不能超过24");
        epochSeconds = LocalDate.parse(epochStr, DatetimeUtil.FORMATTER_DATE).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        maxSequence = ~(-1L << seqBits);
        workerId = workerIdAssigner.assignWorkerId();
        Assert.isTrue(workerId >= 0 && workerId <= ~(-1L << workerBits), "workerId超出范围：" + workerId);

        int bufferSize = (int) (maxSequence + 1) << boostPower;
        paddingThreshold = (int) ((long) bufferSize * paddingFactor / 100);
        ringBuffer = new RingBuffer(bufferSize,
                (buffer, uid) -> logger.warn("RingBuffer已满，丢弃UID：{}", uid),
                buffer -> paddingBuffer());
        paddingExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("cloudt-uid-padding-", true));
        paddingBuffer();
        logger.info("ID生成器【uid-generator】workerId={}，RingBuffer大小{}", workerId, bufferSize);
    }

    @Override
    public long getUID() throws UidGenerateException {
        long uid = ringBuffer.take();
        if (ringBuffer.available() < paddingThreshold && !paddingExecutor.isShutdown() && padding.compareAndSet(false, true)) {
            paddingExecutor.execute(() -> {
                try {
                    paddingBuffer();
                } catch (RuntimeException e) {
                    logger.error("填充UID异常：", e);
                } finally {
                    padding.set(false);
                }
            });
        }
        return uid;
    }

    @Override
    public String parseUID(long uid) {
        long sequence = uid & maxSequence;
        long worker = (uid >>> seqBits) & ~(-1L << workerBits);
        long seconds = epochSeconds + (uid >>> (workerBits + seqBits));
        String time = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(DatetimeUtil.FORMATTER_DATETIME);
        return String.format("{\"UID\":\"%d\",\"timestamp\":\"%s\",\"workerId\":\"%d\",\"sequence\":\"%d\"}",
                uid, time, worker, sequence);
    }

    @Override
    public void destroy() {
        if (paddingExecutor != null) {
            paddingExecutor.shutdownNow();
        }
    }

    /**
     * 按秒填充，直至剩余空间不足一秒的UID数量
     */
    private synchronized void paddingBuffer() {
        while (ringBuffer.getBufferSize() - ringBuffer.available() > maxSequence) {
            for (long uid : uidProvider.provide(lastSecond.updateAndGet(s -> Math.max(s + 1, Instant.now().getEpochSecond())))) {
                ringBuffer.put(uid);
            }
        }
    }

    /**
     * 生成某一秒的全部UID
     */
    private List<Long> allocateSecond(long second) {
        long delta = second - epochSeconds;
        if (delta < 0 || delta >> timeBits != 0) {
            throw new UidGenerateException("UID时间位已超出范围，请调整epochStr或timeBits：" + epochStr);
        }
        long base = delta << (workerBits + seqBits) | workerId << seqBits;
        List<Long> uids = new ArrayList<>((int) maxSequence + 1);
        for (long seq = 0; seq <= maxSequence; seq++) {
            uids.add(base | seq);
        }
        return uids;
    }

    public void setTimeBits(int timeBits) {
        this.timeBits = timeBits;
    }

    public void setWorkerBits(int workerBits) {
        this.workerBits = workerBits;
    }

    public void setSeqBits(int seqBits) {
        this.seqBits = seqBits;
    }

    public void setBoostPower(int boostPower) {
        this.boostPower = boostPower;
    }

    public void setPaddingFactor(int paddingFactor) {
        this.paddingFactor = paddingFactor;
    }

    public void setEpochStr(String epochStr) {
        this.epochStr = epochStr;
    }

    public void setWorkerIdAssigner(WorkerIdAssigner workerIdAssigner) {
        this.workerIdAssigner = workerIdAssigner;
    }
}
