/*
 * Runs a supplier while holding a lock named by a string, pairing an in-process ReentrantLock per
 * key with a Redis lock so that callers in this JVM and in other processes are serialized.
 * executeByLock takes the local lock, then polls Redis with set-if-absent under a random owner
 * token, and releases it with a compare-and-delete script. executeByLockByRedisson does the same
 * but uses a Redisson RLock as the remote lock. executeForNoWait makes a single set-if-absent
 * attempt with no local lock and fails at once if the key exists. When a Spring transaction is
 * active, it defers the release until the transaction completes. The Redis clients are fetched
 * lazily from the Spring context and cached in static fields.
 */
package com.dradanex.boot.util;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.exception.BusinessException;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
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
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;

/**
 * 锁控制工具类
 * Redis锁，需要业务模块启用Redis
 *
 */
public class LockUtil {
    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(LockUtil.class);
    /**
     * One ReentrantLock per key, created on first use and never removed, so the map grows with the
     * number of distinct keys.
     */
    private static final ConcurrentHashMap<String, Lock> LOCAL_LOCK = new ConcurrentHashMap<>(512);
    /**
     * Compares and deletes in one atomic Redis step, so a key that expired and was then set by
     * another holder with a different token is left in place.
     */
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    private static RedissonClient redissonClient;
    private static StringRedisTemplate redisTemplate;


    private LockUtil() {
    }

    /**
     * 带锁执行方法
     *
     * @param lockKey  锁key,唯一，不能为空
     * @param supplier 执行方法
     * @param <T>      反回类型
     * @return T 返回结果
     * @throws BusinessException 获取锁超时，或者其他异常
     */
    public static <T> T executeByLock(@NotBlank String lockKey,
                                      @NotNull Supplier<T> supplier) {
        return executeByLock(lockKey, supplier, null);
    }

    /**
     * 带锁执行方法
     *
     * @param lockKey   锁key,唯一，不能为空
     * @param duration  获取锁等待时间
     * @param supplier  执行方法
     * @param <T>       反回类型
     * @return T 返回结果
     * @throws BusinessException 获取锁超时，或者其他异常
     */
    public static <T> T executeByLock(@NotBlank String lockKey,
                                      @NotNull Supplier<T> supplier,
                                      Duration duration) {
        return executeByLock(lockKey, supplier, duration, null);
    }

    /**
     * 带锁执行方法
     *
     * @param lockKey        锁key,唯一，不能为空
     * @param supplier       执行方法
     * @param acquireFailMsg 获取锁失败异常提示，可为空，使用默认
     * @param duration       获取锁等待时间
     * @return T 返回结果
     * @throws BusinessException 获取锁超时，或者其他异常
     */
    public static <T> T executeByLock(@NotBlank String lockKey,
                                      @NotNull Supplier<T> supplier,
                                      Duration duration,
                                      String acquireFailMsg) {
        Assert.hasText(lockKey, "锁的标识为空");
        if (duration == null) {
            // The same duration bounds both the local wait and the remote wait.
            duration = Duration.ofMinutes(10);
        }
        Lock lockLocal = LOCAL_LOCK.computeIfAbsent(lockKey, c -> new ReentrantLock());
        boolean lockRemote = false;
        // A fresh token for each call marks this call as the owner, so unlock deletes the Redis
        // key only if this call set it.
        String lockValue = UUID.randomUUID().toString();
        try {
            logger.info("尝试获取本地锁：{}，{}", lockKey, duration);
            // getSeconds truncates: a duration of 1500 ms waits 1 s here but 1500 ms in the remote
            // poll below.
            if (lockLocal.tryLock(duration.getSeconds(), TimeUnit.SECONDS)) {
                logger.info("尝试获取远程锁：{}，{}", lockKey, duration);
                // The wait is the caller's duration, but the Redis key always expires after a
                // fixed 10 minutes, whatever duration is passed.
                lockRemote = tryLock(lockKey, lockValue, duration.toMillis(), Duration.ofMinutes(10).toMillis());
                if (lockRemote) {
                    logger.info("获取锁成功：{}", lockKey);
                    return supplier.get();
                }
            }
            // Reached when either lock was not obtained in time; a blank message is replaced by a
            // default that names the key.
            throw new BusinessException(CharSequenceUtil.blankToDefault(acquireFailMsg, "未获取到锁" + lockKey + "，等待超时"));
        } catch (Throwable e) {
            logger.error("加锁的方法中出现异常：{}", lockKey, e);
            if (e instanceof BusinessException) {
                throw (BusinessException)e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            logger.info("释放本地锁：{}", lockKey);
            try {
                // Runs whether or not tryLock succeeded; a ReentrantLock not held by this thread
                // throws IllegalMonitorStateException, which is logged here rather than replacing
                // the original outcome.
                lockLocal.unlock();
            } catch (Exception e) {
                logger.error("本地锁释放异常：{}", lockKey, e);
            }

            // Only calls that set the Redis key release it; the script checks the token again on
            // the Redis side.
            if (lockRemote) {
                logger.info("释放远程锁：{}", lockKey);
                try {
                   unlock(lockKey, lockValue);
                } catch (Exception e) {
                    logger.error("远程锁释放异常：{}", lockKey, e);
                }
            }
        }
    }

    /**
     * 带锁执行方法
     *
     * @param lockKey        锁key,唯一，不能为空
     * @param supplier       执行方法
     * @param duration       获取锁等待时间
     * @param acquireFailMsg 获取锁失败异常提示，可为空，使用默认
     * @param <T>            反回类型
     * @return T 返回结果
     * @throws BusinessException 获取锁超时，或者其他异常
     */
    public static <T> T executeByLockByRedisson(@NotBlank String lockKey,
                                                @NotNull Supplier<T> supplier,
                                                Duration duration,
                                                String acquireFailMsg) {
        Assert.hasText(lockKey, "锁的标识为空");
        if (duration == null) {
            duration = Duration.ofMinutes(10);
        }
        // Shares the per-key local lock map with executeByLock, so both methods exclude each other
        // within this JVM for the same key.
        Lock lockLocal = LOCAL_LOCK.computeIfAbsent(lockKey, c -> new ReentrantLock());
        RLock lockRemote = null;
        try {
            logger.info("尝试获取本地锁：{}，{}", lockKey, duration);
            if (lockLocal.tryLock(duration.getSeconds(), TimeUnit.SECONDS)) {
                lockRemote = getRedissonClient().getLock(lockKey);

                logger.info("尝试获取远程锁：{}，{}", lockKey, duration);
                // Uses the same truncated seconds for the remote wait as for the local one.
                if (lockRemote.tryLock(duration.getSeconds(), TimeUnit.SECONDS)) {
                    logger.info("获取锁成功：{}", lockKey);
                    return supplier.get();
                }
            }
            throw new BusinessException(CharSequenceUtil.blankToDefault(acquireFailMsg, "未获取到锁" + lockKey + "，等待超时"));
        } catch (Throwable e) {
            logger.error("加锁的方法中出现异常：{}", lockKey, e);
            if (e instanceof BusinessException) {
                throw (BusinessException)e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            logger.info("释放本地锁：{}", lockKey);
            try {
                lockLocal.unlock();
            } catch (Exception e) {
                logger.error("本地锁释放异常：{}", lockKey, e);
            }

            // Release is attempted only when a lock object was obtained and Redis reports it as
            // locked; unlock failures are logged so they do not mask the supplier's result or
            // exception.
            if (lockRemote != null && lockRemote.isLocked()) {
                logger.info("释放远程锁：{}", lockKey);
                try {
                    lockRemote.unlock();
                } catch (Exception e) {
                    logger.error("远程锁释放异常：{}", lockKey, e);
                }
            }
        }
    }

    /**
     * 锁的不等待加锁提交方法
     * 如果有锁，直接抛异常
     *
     * @param lockKey  锁key,唯一，不能为空
     * @param supplier 执行方法
     * @param <T>      反回类型
     * @return T 返回结果
     * @throws BusinessException 有锁，直接抛异常
     */
    public static <T> T executeForNoWait(@NotBlank String lockKey, @NotNull Supplier<T> supplier) {
        return executeForNoWait(lockKey, supplier, null, null);
    }

    /**
     * 锁的不等待加锁提交方法
     * 如果有锁，直接抛异常
     *
     * @param lockKey  锁key,唯一，不能为空
     * @param supplier 执行方法
     * @param duration 锁的过期事件
     * @param <T>      反回类型
     * @return T 返回结果
     * @throws BusinessException 有锁，直接抛异常
     */
    public static <T> T executeForNoWait(@NotBlank String lockKey, @NotNull Supplier<T> supplier, Duration duration) {
        return executeForNoWait(lockKey, supplier, duration, null);
    }

    /**
     * 锁的不等待加锁提交方法
     * 如果有锁，直接抛异常
     *
     * @param lockKey  锁key,唯一，不能为空
     * @param supplier 执行方法
     * @param duration 锁的过期事件
     * @param <T>      反回类型
     * @param failMsg  失败消息
     * @return T 返回结果
     * @throws BusinessException 有锁，直接抛异常
     */
    public static <T> T executeForNoWait(@NotBlank String lockKey, @NotNull Supplier<T> supplier, Duration duration, String failMsg) {
        // Here the duration is the Redis key's time to live, not a wait time.
        if (duration == null) {
            // 默认过期事件为1分钟
            duration = Duration.ofMinutes(1);
        }
        if (StrUtil.isBlank(failMsg)) {
            failMsg = "有在执行中的操作, 请稍后再试";
        }
        String lockValue = UUID.randomUUID().toString();
        // A single attempt with no retry; the key expires after duration even if it is never
        // released.
        Boolean lockResult = getRedisTemplate().opsForValue().setIfAbsent(lockKey, lockValue, duration);
        logger.info("尝试获取锁：{}, {}", lockKey, lockResult);
        // Only an explicit false fails; a null result lets the supplier run.
        if (Boolean.FALSE.equals(lockResult)) {
            throw new BusinessException(failMsg);
        }

        try {
            // 执行业务
            return supplier.get();
        } finally {
            // 释放锁
            // 如果有事务，事务结束后才释放
            boolean hasTransaction = TransactionSynchronizationManager.isActualTransactionActive();
            // Inside a transaction, the release is registered for afterCompletion, so the key
            // stays set until commit or rollback and other callers are kept out until then.
            if (hasTransaction) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        logger.info("事务结束，释放锁：{}", lockKey);
                        unlock(lockKey, lockValue);
                    }
                });
            } else {
                logger.info("无事务，释放锁：{}", lockKey);
                unlock(lockKey, lockValue);
            }

        }
    }

    /**
     * 加锁
     *
     * @param lockKey 加锁key
     * @param value   锁的持有者
     * @param time    等待时间
     * @param expire  锁过期时间
     * @return 是否加锁成功
     */
    private static boolean tryLock(String lockKey, String value, long time, long expire) {
        // 当前时间+超时时间 也就是到了这个时间点的时候不管加锁成功没成功都必须返回了
        long timeout = System.currentTimeMillis() + time;
        //判断加锁的时间，是否小于超时的时间
        while (System.currentTimeMillis() < timeout) {
            // 结果返回值是true/false
            Boolean success = getRedisTemplate().opsForValue().setIfAbsent(lockKey, value, expire, TimeUnit.MILLISECONDS);
            // The loop retries every 50 ms until the deadline; with the 10-minute default wait
            // that is up to about 12,000 attempts.
            if (Boolean.TRUE.equals(success)) {
                return true;
            }
            //如果加锁失败就等一会儿
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up rather than continuing to poll.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The script's result is ignored, so a missing key or one held under another token leaves
     * Redis unchanged without an error.
     */
    private static void unlock(String lockKey, String value) {
        // 仅当锁仍属于当前持有者时删除加锁的key
        getRedisTemplate().execute(UNLOCK_SCRIPT, Collections.singletonList(lockKey), value);
    }

    /**
     * Looked up from the Spring context on first use, so the context must be ready before any
     * Redisson-based lock is taken.
     */
    private static RedissonClient getRedissonClient() {
        if (redissonClient == null) {
            redissonClient = SpringContextHolder.getBean(RedissonClient.class);
        }
        return redissonClient;
    }

    /**
     * Lazily resolved and cached like the Redisson client; every Redis lock path goes through this
     * template.
     */
    private static StringRedisTemplate getRedisTemplate() {
        if (redisTemplate == null) {
            redisTemplate = SpringContextHolder.getBean(StringRedisTemplate.class);
        }
        return redisTemplate;
    }
}
