/*
 * Claims a worker id as a Redis key that expires after the alive period. assignWorkerId draws
 * random candidates, keeps the first one set with setIfAbsent and stores it in workerId.
 * refreshAlive rewrites that key to restart its expiry, and destroy deletes it. The stored value
 * is the data center name joined to the host IP.
 */
package com.dradanex.boot.jpa.support.id.provider.uidgenerator.worker;

import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.jpa.support.id.config.IdProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * WorkerId从redis获取
 */
public class RedisWorkerIdAssigner extends AbstractWorkerIdAssigner {
    private static final Logger log = LogManager.getLogger(RedisWorkerIdAssigner.class);

    /**
     * Redis缓存的KEY前缀
     */
    private static String CACHE_KEY = "cloudt_uid";

    /**
     * 随机次数
     */
    private static final int RETRY_FACTORY = 100;

    private final IdProperties idProperties;
    private final RedisTemplate redisTemplate;
    private final String dataCenterName;
    private long workerId;

    public RedisWorkerIdAssigner(IdProperties idProperties, RedisTemplate redisTemplate, String dataCenterName) {
        this.idProperties = idProperties;
        this.redisTemplate = redisTemplate;
        this.dataCenterName = dataCenterName;
        // CACHE_KEY is static, so a configured prefix replaces it for every instance of this
        // class.
        if (StringUtils.hasText(idProperties.getUid().getCachePrefix())) {
            CACHE_KEY = idProperties.getUid().getCachePrefix();
        }
    }

    @Override
    public void refreshAlive() {
        // The write overwrites unconditionally and resets the expiry. It must run again before
        // alive elapses, or the key lapses and the id can be claimed by another instance.
        redisTemplate.opsForValue().set(cacheKeyWorkerId(workerId), name(), idProperties.getAlive());
    }

    @Override
    public void destroy() {
        String key = cacheKeyWorkerId(workerId);
        try {
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.error("销毁UID的workerId实例异常：", e);
        }
        log.info("UID的workerId实例销毁：{}", key);
    }

    @Override
    public long assignWorkerId() {
        long id = generateWorkerId();
        workerId = id;
        return id;
    }

    /**
     * @return WorkerId.
     */
    private long generateWorkerId() {
        final long max = super.maxWorkerId(idProperties);
        final String value = name();
        int retryTimes = 0;

        for (; ; ) {
            // 随机新的WorkerId
            long temp = RandomUtil.randomLong(max);
            // setIfAbsent is the atomic claim: it succeeds only if no live key exists for this
            // candidate, and it sets the expiry in the same call.
            boolean result = redisTemplate.opsForValue().setIfAbsent(cacheKeyWorkerId(temp), value, idProperties.getAlive());
            if (result) {
                return temp;
            }

            retryTimes++;
            // Reaching the limit only logs a warning on each further failure; the loop keeps
            // drawing candidates.
            if (retryTimes >= RETRY_FACTORY) {
                log.warn("尝试使用WorkerId第{}次", retryTimes);
            }
        }
    }

    /**
     * KEY组合<br>
     *
     * @param theWorkerId 要生成的workerID
     * @return 缓存KEY
     */
    private String cacheKeyWorkerId(Long theWorkerId) {
        // With the default prefix and worker 5, this yields cloudt_uid:worker_5.
        return CACHE_KEY + ":worker_" + theWorkerId;
    }

    /**
     * 名称全称
     */
    private String name() {
        return dataCenterName + "::" + super.getIp();
    }

}
