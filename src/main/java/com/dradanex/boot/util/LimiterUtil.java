/*
 * Keeps named counters in one shared Redis key and changes them through two Lua scripts loaded
 * from the classpath. It also mirrors, in memory, the net change this process made to each
 * counter. getInstance returns one object per business key. updateLimiter runs the add or subtract
 * script for that key and, when the script does not refuse, records the signed step locally. A JVM
 * shutdown hook registered at class load walks the local map and runs the subtract script with
 * each positive net count, so amounts this process added are given back to Redis when it exits.
 */
package com.dradanex.boot.util;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.RuntimeUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

/**
 * 基于Redis的限流器。
 * 功能：
 * <p>
 * 1、限流计数保存在Redis中，可在多实例间共享
 * <p>
 * 2、服务关闭时，会对服务所占有的当前的数值进行扣除
 *
 */
public final class LimiterUtil {
    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(LimiterUtil.class);
    /**
     * One instance per business key; entries are never removed, and insertion is guarded by the
     * class lock in getInstance.
     */
    private static final ConcurrentHashMap<String, LimiterUtil> INSTANCE_MAP = new ConcurrentHashMap<>();
    /**
     * 本地限制器，用于记录本地限流操作后的限流值
     */
    private static final ConcurrentMap<String, AtomicLong> LOCAL_LIMITER = new ConcurrentHashMap<>();
    /**
     * Set by the first shutdown call so that a repeated call returns at once and counts are not
     * subtracted twice.
     */
    private static volatile boolean destroy = false;
    /**
     * Passed as KEYS[1] to both scripts, so every business key shares this single Redis key and is
     * told apart by ARGV[1].
     */
    private static final byte[] LIMITER_BUSINESS = "{cloudt}:limiter".getBytes(StandardCharsets.UTF_8);
    /**
     * 限流新增LUA脚本
     * KEYS[1]:业务标识
     * ARGV[1]:限流标识
     * ARGV[2]:限流阈值
     * ARGV[3]:limit的步长
     */
    private static byte[] luaScriptAdd;
    /**
     * 限流扣减LUA脚本
     * KEYS[1]:业务标识
     * ARGV[1]:限流标识
     * ARGV[2]:limit的步长
     */
    private static byte[] luaScriptSubtract;
    private final String key;
    private final byte[] keyBytes;


    private static RedisTemplate<Object, Object> redisTemplate;

    static {
        // If either script fails to load, the error is only logged and the field stays null.
        try {
            luaScriptAdd = ResourceUtil.readBytes("classpath:redis/limiter_add.lua");
            luaScriptSubtract = ResourceUtil.readBytes("classpath:redis/limiter_subtract.lua");
        } catch (IORuntimeException e) {
            logger.error("加载限流资源文件失败", e);
        }
        // Registered once per class load; shutdown uses the shared static template and the local
        // tallies.
        RuntimeUtil.addShutdownHook(LimiterUtil::shutdown);
    }

    private LimiterUtil(String key, RedisTemplate<Object, Object> redisTemplate) {
        this.key = key;
        this.keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // Overwrites the shared static template, so the template given when the latest new key was
        // created is the one every instance and shutdown use.
        LimiterUtil.redisTemplate = redisTemplate;
    }

    /**
     * 获取限流管理器
     *
     * @param redisTemplate 缓存管理器
     * @param key        业务标识
     * @return 限流管理器
     */
    public static LimiterUtil getInstance(@NotNull RedisTemplate<Object, Object> redisTemplate, @NotBlank String key) {
        Assert.notNull(redisTemplate, "redisTemplate为空");
        Assert.hasText(key, "业务标识为空");

        // The class lock makes check-then-put atomic; a later call for an existing key returns the
        // first instance and ignores the template passed in.
        synchronized (LimiterUtil.class) {
            LimiterUtil instance = INSTANCE_MAP.get(key);
            if (instance != null) {
                return instance;
            }
            instance = new LimiterUtil(key, redisTemplate);
            INSTANCE_MAP.put(key, instance);
            return instance;
        }
    }

    /**
     * 变更限流
     *
     * @param want 限流阈值
     * @param step 变更步长
     * @param add  是否新增限流值
     * @return 是否变更成功
     */
    public boolean updateLimiter(int want, int step, boolean add) {
        // 最小为1
        step = Math.max(step, 1);
        // Lua ARGV values are strings, so numbers are sent as decimal UTF-8 text; for example,
        // step 0 is raised to 1 and sent as "1".
        byte[] stepBy = ("" + step).getBytes(StandardCharsets.UTF_8);
        byte[] wantBy = ("" + want).getBytes(StandardCharsets.UTF_8);

        Long result;
        if (add) {
            result = redisTemplate.execute((RedisCallback<Long>) con -> (Long) con.eval(luaScriptAdd, ReturnType.INTEGER, 1,
                    LIMITER_BUSINESS, keyBytes, wantBy, stepBy));
        } else {
            result = redisTemplate.execute((RedisCallback<Long>) con -> (Long) con.eval(luaScriptSubtract, ReturnType.INTEGER, 1,
                    LIMITER_BUSINESS, keyBytes, stepBy));
        }
        // A script result of -1, or a null result, counts as refused and leaves the local tally
        // unchanged.
        if (result != null && result != -1) {
            // For example, adding with step 3 and then subtracting with step 1 leaves a tally of
            // 2, which shutdown later subtracts from Redis.
            LOCAL_LIMITER.computeIfAbsent(key, k -> new AtomicLong(0L)).addAndGet(step * (add ? 1L : -1L));
            return true;
        }
        return false;
    }

    /**
     * 服务关闭销毁，需要将当前服务所占有的限流值还原
     */
    private static void shutdown() {
        if (destroy) {
            return;
        }
        destroy = true;
        logger.info("数据导入导出服务销毁...");
        // 清理限流
        for (Map.Entry<String, AtomicLong> entry : LOCAL_LIMITER.entrySet()) {
            clearLimiter(entry.getKey(), entry.getValue().intValue());
        }
    }

    private static void clearLimiter(String key, int count) {
        // A zero or negative net means this process holds nothing to return.
        if (count <= 0) {
            return;
        }
        byte[] keyBy = key.getBytes(StandardCharsets.UTF_8);
        byte[] countBy = ("" + count).getBytes(StandardCharsets.UTF_8);
        redisTemplate.execute((RedisCallback<Long>) con -> (Long) con.eval(luaScriptSubtract, ReturnType.INTEGER, 1, LIMITER_BUSINESS, keyBy, countBy));
    }

}
