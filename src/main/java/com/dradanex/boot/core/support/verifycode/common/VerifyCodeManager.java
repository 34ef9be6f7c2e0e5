package com.dradanex.boot.core.support.verifycode.common;

import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.redis.util.RedisUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 验证码（短信、邮件）：生成后经{@link VerifyCodeSender}发送并保存在Redis中，校验通过后失效
 */
public class VerifyCodeManager {
    private static final Logger log = LogManager.getLogger(VerifyCodeManager.class);

    private static final String KEY_PREFIX = "cloudt:verifycode:";

    private final RedisUtils redisUtils;
    private final List<VerifyCodeSender> senders;
    private final Duration ttl;

    public VerifyCodeManager(RedisUtils redisUtils, List<VerifyCodeSender> senders, Duration ttl) {
        this.redisUtils = redisUtils;
        this.senders = senders;
        this.ttl = ttl;
    }

    /**
     * 生成并发送验证码
     *
     * @param bizType      业务类型
     * @param receiverType 接收方式
     * @param receiver     接收者
     * @return 失败信息，成功时为null
     */
    public String send(String bizType, String receiverType, String receiver) {
        VerifyCodeSender sender = senders.stream().filter(t -> t.supports(receiverType)).findFirst().orElse(null);
        if (sender == null) {
            return "暂不支持的接收方式：" + receiverType;
        }
        String code = RandomUtil.randomNumbers(6);
        redisUtils.set(key(bizType, receiver), code, ttl.toSeconds(), TimeUnit.SECONDS);
        try {
            sender.send(bizType, receiver, code);
        } catch (Exception e) {
            log.error("发送验证码失败：{}", receiver, e);
            redisUtils.del(key(bizType, receiver));
            return "发送验证码失败";
        }
        return null;
    }

    /**
     * 校验验证码，通过后失效
     *
     * @param bizType  业务类型
     * @param receiver 接收者
     * @param code     验证码
     * @return 失败信息，通过时为null
     */
    public String verify(String bizType, String receiver, String code) {
        if (!StringUtils.hasText(code)) {
            return "验证码为空";
        }
        String key = key(bizType, receiver);
        Object expected = redisUtils.get(key);
        if (expected == null) {
            return "验证码已过期";
        }
        if (!code.equals(expected)) {
            return "验证码错误";
        }
        redisUtils.del(key);
        return null;
    }

    private static String key(String bizType, String receiver) {
        return KEY_PREFIX + bizType + ":" + receiver;
    }
}
