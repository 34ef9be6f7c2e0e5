/*
 * Coordinates per-key limits through Lua scripts in Redis while keeping a local record of how much
 * this JVM has changed each key. The add and subtract scripts are read from the classpath once, at
 * class initialization. getInstance caches one object per business key. updateLimiter runs the add
 * script (with max and step) or the subtract script (with step), and on success adds the signed
 * step to a local per-key tally. A JVM shutdown hook later subtracts each positive tally, handing
 * back whatever this process still holds.
 */
package com.dradanex.boot.util;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.RuntimeUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

/**
 * <p>
 *  限流工具
 * </p>
 *
 */
public final class LimiterUtil {
    private static final Logger log = LogManager.getLogger(LimiterUtil.class);

    /**
     * One instance per business key, filled only inside getInstance's synchronized block.
     */
    private static final ConcurrentHashMap<String, LimiterUtil> INSTANCE_MAP = new ConcurrentHashMap<>();
    /**
     * Net amount per key that this JVM has added through successful updates, minus what it has
     * subtracted.
     */
    private static final ConcurrentMap<String, AtomicLong> LOCAL_LIMITER = new ConcurrentHashMap<>();
    /**
     * Set by shutdown so that the cleanup runs only on its first call.
     */
    private static volatile boolean destroy = false;

    /**
     * Passed as the scripts' single KEYS entry for every business key; the business key itself
     * travels as an argument.
     */
    private static final byte[] LIMITER_BUSINESS = "{cloudt}:limiter".getBytes(StandardCharsets.UTF_8);

    private static byte[] luaScriptAdd;
    private static byte[] luaScriptSubtract;

    static {
        // A load failure is logged rather than thrown, so class initialization still completes.
        try {
            // 加载lua
            luaScriptAdd = ResourceUtil.readBytes("classpath:redis/limiter_add.lua");
            luaScriptSubtract = ResourceUtil.readBytes("classpath:redis/limiter_subtract.lua");
        } catch (IORuntimeException e) {
            log.error("加载限流资源文件失败", e);
        }
        // Registered once, when the class is loaded, and run at JVM exit.
        RuntimeUtil.addShutdownHook(LimiterUtil::shutdown);
    }

    private final String key;
    private final byte[] keyBytes;

    private static RedisTemplate<Object, Object> redisTemplate;
    private LimiterUtil(String key, RedisTemplate<Object, Object> redisTemplate) {
        this.key = key;
        this.keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // 模板为静态共享，不同业务使用不同模板时会相互覆盖
        LimiterUtil.redisTemplate = redisTemplate;
    }

    /**
     * 创建或获取限流对象
     *
     * @param redisTemplate redisTemplate
     * @param key           业务标识
     * @return 限流对象
     */
    public static LimiterUtil getInstance(@NotNull RedisTemplate<Object, Object> redisTemplate, @NotBlank String key) {
        Assert.notNull(redisTemplate, "redisTemplate为空");
        Assert.hasText(key, "业务标识为空");
        // The lock makes the lookup and insert atomic, so concurrent callers with the same key get
        // one instance. For an existing key, the template passed in is not used.
        synchronized (LimiterUtil.class) {
            LimiterUtil exists = INSTANCE_MAP.get(key);
            if (exists != null) {
                return exists;
            }
            exists = new LimiterUtil(key, redisTemplate);
            INSTANCE_MAP.put(key, exists);
            return exists;
        }
    }

    /**
     * 更新当前key的限流
     *
     * @param max    最大值
     * @param step   步数
     * @param add    增加/降低
     * @return 是否更新成功
     */
    public boolean updateLimiter(int max, int step, boolean add) {
        // 步数最小为1
        step = Math.max(step, 1);

        // Numbers reach the scripts as decimal text; for example, step 5 is sent as the bytes of
        // "5".
        byte[] stepBytes = ("" + step).getBytes(StandardCharsets.UTF_8);
        byte[] maxBytes = ("" + max).getBytes(StandardCharsets.UTF_8);
        Long result;
        if (add) {
            // numKeys is 1, so LIMITER_BUSINESS is the script's only key, and keyBytes, maxBytes
            // and stepBytes are its arguments in that order.
            result = redisTemplate.execute(connection -> connection.eval(luaScriptAdd, ReturnType.INTEGER, 1
                    , LIMITER_BUSINESS, keyBytes, maxBytes, stepBytes));
        } else {
            result = redisTemplate.execute(connection -> connection.eval(luaScriptSubtract, ReturnType.INTEGER, 1
                    , LIMITER_BUSINESS, keyBytes, stepBytes));
        }
        // A null reply or -1 counts as not applied, and the local tally is left unchanged.
        if (result != null && result != -1) {
            // The tally moves by the signed step. For example, add with step 3 and then subtract
            // with step 1 leaves it at 2.
            LOCAL_LIMITER.computeIfAbsent(key, k -> new AtomicLong(0)).addAndGet(step * (add ? 1L : -1L));
            return true;
        }
        return false;
    }

    /**
     * 服务退出前，清理缓存中的限流
     */
    private static void shutdown() {
        if (destroy) {
            return;
        }
        destroy = true;

        log.info("数据导入导出服务销毁...");

        // Tallies are replayed through the subtract script using the shared static template.
        for (Map.Entry<String, AtomicLong> entry : LOCAL_LIMITER.entrySet()) {
            clearLimiter(entry.getKey(), entry.getValue().intValue());
        }
    }

    private static void clearLimiter(String key, int value) {
        // Keys whose net amount is zero or negative have nothing to give back. For example, a
        // tally of 2 sends "2" to the subtract script.
        if (value <= 0) {
            return;
        }
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = ("" + value).getBytes(StandardCharsets.UTF_8);
        redisTemplate.execute(connection -> connection.eval(luaScriptSubtract, ReturnType.INTEGER, 1
                , LIMITER_BUSINESS, keyBytes, valueBytes));
    }
}
