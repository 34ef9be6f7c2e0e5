package com.dradanex.boot.data.support.id.provider.snowflake.assigner;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.config.IdProperties;

import java.util.Set;

import org.slf4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * <p>Description: 基于Redis的雪花算法workerId分配器，key为{cachePrefix}:worker_{序号}，值为{应用名}::{IP}</p>
 */
@SuppressWarnings("unchecked")
public class RedisSnowflakeWorkerAssigner extends AbstractSnowflakeWorkerAssigner {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(RedisSnowflakeWorkerAssigner.class);

    private final IdProperties idProperties;
    private final RedisTemplate redisTemplate;
    private final String cacheKey;
    private final String name;

    public RedisSnowflakeWorkerAssigner(String dataCenterName, IdProperties idProperties, RedisTemplate redisTemplate) {
        this.idProperties = idProperties;
        this.redisTemplate = redisTemplate;
        this.cacheKey = StringUtils.hasText(idProperties.getCachePrefix()) ? idProperties.getCachePrefix() : "cloudt_snowflake";
        this.name = dataCenterName + "::" + super.getIp();
        this.no = super.assign(Set.of(), candidate -> Boolean.TRUE.equals(
                redisTemplate.opsForValue().setIfAbsent(cacheKeyWorkerId(candidate), name, idProperties.getAlive())));
        logger.info("雪花算法workerId分配：{}", cacheKeyWorkerId(no));
    }

    @Override
    public void refreshAlive() {
        String key = cacheKeyWorkerId(no);
        if (Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, name, idProperties.getAlive()))) {
            return;
        }
        if (name.equals(redisTemplate.opsForValue().get(key))) {
            redisTemplate.opsForValue().set(key, name, idProperties.getAlive());
            return;
        }
        logger.warn("雪花算法workerId已被占用，重新分配：{}", key);
        this.no = super.assign(Set.of(), candidate -> Boolean.TRUE.equals(
                redisTemplate.opsForValue().setIfAbsent(cacheKeyWorkerId(candidate), name, idProperties.getAlive())));
        logger.info("雪花算法workerId分配：{}", cacheKeyWorkerId(no));
    }

    @Override
    public void destroy() {
        try {
            redisTemplate.delete(cacheKeyWorkerId(no));
        } catch (Exception e) {
            logger.error("销毁雪花算法workerId异常：", e);
        }
    }

    private String cacheKeyWorkerId(long theNo) {
        return cacheKey + ":worker_" + theNo;
    }
}
