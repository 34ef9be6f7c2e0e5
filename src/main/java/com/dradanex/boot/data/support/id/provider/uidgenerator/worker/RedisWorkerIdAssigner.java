/*
 * Claims a worker id by writing random candidate keys to Redis until one is absent, then owns that
 * key. assignWorkerId must run first, because refreshAlive and destroy act on the stored workerId,
 * which is 0 until then. Key expiry comes from idProperties.getAlive(), so a claim lapses unless
 * refreshAlive rewrites it.
 */
package com.dradanex.boot.data.support.id.provider.uidgenerator.worker;

import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.config.IdProperties;

import org.slf4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * <p>Title: RedisWorkerIdAssigner</p>
 * <p>Description: 基于Redis的UID WorkerIdAssigner实现</p>
 */
public class RedisWorkerIdAssigner extends AbstractWorkerIdAssigner {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(RedisWorkerIdAssigner.class);

    /**
     * Static and replaced by cachePrefix when one is configured, so every instance in the JVM
     * shares the last value set.
     */
    private static String CACHE_KEY = "cloudt_uid";

    private static final int MAX_RETRY_TIMES = 100;

    private final IdProperties idProperties;
    private final RedisTemplate redisTemplate;
    private final String dataCenterName;
    private long workerId;

    public RedisWorkerIdAssigner(IdProperties idProperties, RedisTemplate redisTemplate, String dataCenterName) {
        this.idProperties = idProperties;
        this.redisTemplate = redisTemplate;
        this.dataCenterName = dataCenterName;
        if (StringUtils.hasText(idProperties.getCachePrefix())) {
            CACHE_KEY = idProperties.getCachePrefix();
        }
    }

    @Override
    public void refreshAlive() {
        // Unconditional set that overwrites the owner value and restarts the expiry for this
        // worker's key.
        redisTemplate.opsForValue().set(this.cacheKeyWorkerId(workerId), this.name(), idProperties.getAlive());
    }

    @Override
    public void destroy() {
        String key = this.cacheKeyWorkerId(workerId);
        try {
            // Failures are logged rather than thrown, so shutdown continues.
            redisTemplate.delete(key);
        } catch (Exception e) {
            logger.error("销毁UID的workerId实例异常：", e);
        }
        logger.info("UID的workerId实例销毁：{}", key);
    }

    @Override
    public long assignWorkerId() {
        long id = this.generateWorkerId();
        workerId = id;
        return id;
    }

    private long generateWorkerId() {
        long max = super.maxWorkerId(idProperties);
        String value = this.name();
        int retryTimes = 0;
        while (true) {
            long candidateId = RandomUtil.randomLong(max);
            // setIfAbsent writes only when no live key exists for this candidate, so a taken id is
            // skipped.
            boolean result = redisTemplate.opsForValue().setIfAbsent(this.cacheKeyWorkerId(candidateId), value, idProperties.getAlive());
            if (result) {
                return candidateId;
            } else {
                // The 100th consecutive collision throws IllegalStateException and no id is
                // assigned.
                if (++retryTimes >= MAX_RETRY_TIMES) {
                    logger.warn("尝试使用WorkerId第{}次", retryTimes);
                    throw new IllegalStateException("分配WorkerId失败");
                }
            }
        }
    }

    private String cacheKeyWorkerId(Long theWorkerId) {
        // For example, id 42 with the default prefix gives "cloudt_uid:worker_42".
        return CACHE_KEY + ":worker_" + theWorkerId;
    }

    private String name() {
        return dataCenterName + "::" + super.getIp();
    }
}
