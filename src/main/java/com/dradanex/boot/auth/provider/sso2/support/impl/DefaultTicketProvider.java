/*
 * Issues random SSO tickets that stand for the caller's current token and keeps them in Redis, so
 * a ticket can later be exchanged for that token. generateTicket requires a current token, makes a
 * 32-character hex ticket, and stores it under the prefixed key with the configured TTL.
 * exchangeTicket reads the same key back and can delete it after use. All Redis access goes
 * through supplyRedis, which runs a callback against the shared RedisUtils inside a RedisWrapper
 * looked up from the Spring context on first use.
 */
package com.dradanex.boot.auth.provider.sso2.support.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.HexUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.provider.config.properties.Sso2Properties;
import com.dradanex.boot.auth.provider.sso2.common.TicketProvider;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.auth.util.SecurityUtil;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.util.DatetimeUtil;
import com.dradanex.boot.wrapper.RedisWrapper;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc ticket提供者接口实现
 */
public class DefaultTicketProvider implements TicketProvider {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTicketProvider.class);
    private final RedisUtils redisUtils;
    protected final Sso2Properties sso2Properties;

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Not set by the constructor; getRedisWrapper fills it lazily from the Spring context.
     */
    private RedisWrapper redisWrapper;

    public DefaultTicketProvider(RedisUtils redisUtils, Sso2Properties sso2Properties) {
        this.redisUtils = redisUtils;
        this.sso2Properties = sso2Properties;
    }

    @Override
    public String generateTicket(HttpServletRequest request, HttpServletResponse response) {
        // 获取当前身份信息
        String token = SecurityContextUtil.currentToken();
        if (token == null) {
            // The following return null is reached only if this helper returns instead of
            // throwing.
            SecurityUtil.throwUnauthorizedException();
            return null;
        }

        // 生成ticket
        String ticket = produceTicket(request, response, token);

        // 保存ticket
        storageTicket(ticket, token);
        return ticket;
    }

    @Override
    public Object exchangeTicket(String ticket) {
        return retrieveTokenByTicket(ticket);
    }

    protected String produceTicket(HttpServletRequest request, HttpServletResponse response, String token) {
        // 16 random bytes hex-encode to a 32-character ticket.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        String ticket = HexUtil.encodeHexStr(bytes);
        // Only the current time is logged, not the ticket value.
        logger.info("produce sso ticket：{}", DatetimeUtil.currentTimeLong());
        return ticket;
    }

    protected void storageTicket(String ticket, String token) {
        Duration ttl = sso2Properties.getServer().getTicketTtl();
        // A TTL of 2 minutes becomes 120 seconds; with no TTL configured, -1 is passed through
        // unchanged.
        long ttlSeconds = ttl == null ? -1 : ttl.toSeconds();
        supplyRedis(redis -> {
            // The key prefix must match the one built in retrieveTokenByTicket, or exchanges will
            // not find the ticket.
            redis.set("cloudt:sso:" + ticket, token, ttlSeconds, TimeUnit.SECONDS);
            return null;
        });
    }

    protected String retrieveTokenByTicket(String ticket) {
        final String cacheKey = "cloudt:sso:" + ticket;
        return supplyRedis(redis -> {
            String token = (String) redis.get(cacheKey);
            // Unknown, expired or blank entries give null rather than an error.
            if (CharSequenceUtil.isBlank(token))
                return null;
            // 交换成功时是否移除ticket
            if (Boolean.TRUE.equals(sso2Properties.getServer().getExpireTicketOnUsed()))
                redis.del(cacheKey);
            return token;
        });
    }

    protected <T> T supplyRedis(Function<RedisUtils, T> callback) {
        // The callback always receives this instance's redisUtils; the wrapper decides how the
        // call is run.
        return getRedisWrapper().apply(() -> callback.apply(redisUtils), null);
    }

    private RedisWrapper getRedisWrapper() {
        if (this.redisWrapper == null) {
            this.redisWrapper = SpringContextHolder.getBean(RedisWrapper.class);
        }
        return this.redisWrapper;
    }
}
