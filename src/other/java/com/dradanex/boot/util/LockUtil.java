/*
 * Runs a supplier while holding two locks on the same key name: first an in-process ReentrantLock
 * from a shared map, then a Redisson distributed lock. Both waits use the same timeout, which
 * defaults to ten minutes. If either lock is not obtained, a BusinessException is raised. The
 * finally block releases the local lock first and then the remote one. The Redisson client is
 * looked up lazily from the Spring context on first use.
 */
package com.dradanex.boot.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.BusinessException;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 分布式锁
 * 用于对一个方法加锁（先获取本地锁，然后再获取远程锁）
 * 可以重入，但是不建议嵌套使用，至少不要嵌套使用同一个key
 */
public class LockUtil {

    private static final Logger log = LoggerFactory.getLogger(LockUtil.class);

    // 本地锁
    private static final ConcurrentHashMap<String, Lock> LOCAL_LOCK = new ConcurrentHashMap<>(512);

    /**
     * Filled on first need by getRedissonClient, then reused.
     */
    private static RedissonClient redissonClient;

    private LockUtil() {
    }

    /**
     * 以Redis分布式锁模式执行操作
     *
     * @param lockKey      锁对象
     * @param handler      处理类
     * @return 返回处理结果
     */
    public static <T> T executeByLock(@NotBlank String lockKey, @NotNull Supplier<T> handler) {
        // A null duration and a null message make the full overload apply its defaults.
        return executeByLock(lockKey, handler, null);
    }

    /**
     * 以Redis分布式锁模式执行操作
     *
     * @param lockKey      锁对象
     * @param handler      处理类
     * @param duration     获取锁的等待超时时间，默认十分钟
     * @return 返回处理结果
     */
    public static <T> T executeByLock(@NotBlank String lockKey, @NotNull Supplier<T> handler, Duration duration) {
        return executeByLock(lockKey, handler, duration, null);
    }

    /**
     * 以Redis分布式锁模式执行操作
     *
     * @param lockKey           锁对象
     * @param handler           处理类
     * @param duration          获取锁的等待超时时间，默认十分钟
     * @param acquireFailMsg    加锁失败的提示信息
     * @return 返回处理结果
     */
    public static <T> T executeByLock(@NotBlank String lockKey, @NotNull Supplier<T> handler, Duration duration, String acquireFailMsg) {
        Assert.hasText(lockKey, "锁的标识为空");

        // Each of the two locks can wait this long, so the total wait can approach twice the
        // duration.
        if (duration == null) {
            duration = Duration.ofMinutes(10);
        }
        // Every call with the same key string in this JVM shares one ReentrantLock.
        Lock lockLocal = LOCAL_LOCK.computeIfAbsent(lockKey, c -> new ReentrantLock());
        RLock lockRemote = null;
        try {
            // 先加锁（本地锁）
            log.info("尝试获取本地锁：{}，{}", lockKey, duration);
            // getSeconds drops fractions, so 1500 ms waits 1 second and 500 ms waits 0 seconds.
            if (lockLocal.tryLock(duration.getSeconds(), TimeUnit.SECONDS)) {
                // 再加锁（远程锁）
                lockRemote = getRedissonClient().getLock(lockKey);
                log.info("尝试获取远程锁：{}，{}", lockKey, duration);
                // Redis is only contacted after the local lock is held, so at most one thread per
                // JVM competes remotely for a given key.
                if (lockRemote.tryLock(duration.getSeconds(), TimeUnit.SECONDS)) {
                    return handler.get();
                }
            }
            // 当获取锁失败的时候
            throw new BusinessException(CharSequenceUtil.blankToDefault(acquireFailMsg, "未获取到锁" + lockKey + "，等待超时"));
        } catch (Throwable e) {
            // Catching Throwable covers lock-wait timeouts, interruption while waiting and handler
            // failures. Runtime exceptions are rethrown as they are, and anything else is wrapped.
            log.error("加锁的方法中出现异常：{}", lockKey, e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            // 先解锁（本地锁）
            log.info("释放本地锁：{}", lockKey);
            try {
                // A failure here is only logged, so the remote release below still runs.
                lockLocal.unlock();
            } catch (Exception e) {
                log.error("本地锁释放异常：{}", lockKey, e);
            }
            // 然后解锁（远程锁）
            if (lockRemote != null && lockRemote.isLocked()) {
                log.info("释放远程锁：{}", lockKey);
                try {
                    lockRemote.unlock();
                } catch (Exception e) {
                    log.error("远程锁释放异常：{}", lockKey, e);
                }
            }
        }
    }

    private static RedissonClient getRedissonClient() {
        // The first call fetches the bean from the Spring context, and later calls reuse the
        // cached client.
        if (redissonClient == null) {
            redissonClient = SpringContextHolder.getBean(RedissonClient.class);
        }
        return redissonClient;
    }
}
