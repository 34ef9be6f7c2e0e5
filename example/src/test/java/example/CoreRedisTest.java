package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.LimiterUtil;
import com.dradanex.boot.util.LockUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis锁与限流
 */
class CoreRedisTest {

    @Test
    @SuppressWarnings("unchecked")
    void secondCallerWaitsForLock() throws Exception {
        StringRedisTemplate redis = RunningProgram.context().getBean(StringRedisTemplate.class);
        String key = "test:lock:order";
        redis.delete(key);
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch firstRunning = new CountDownLatch(1);

        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> LockUtil.executeByLock(key, () -> {
            events.add("first-start");
            firstRunning.countDown();
            sleep(1500);
            events.add("first-end");
            return null;
        }));
        assertThat(firstRunning.await(10, TimeUnit.SECONDS)).isTrue();
        assertThat(redis.hasKey(key)).isTrue();

        CompletableFuture<String> second = CompletableFuture.supplyAsync(() ->
                LockUtil.executeByLock(key, () -> {
                    events.add("second");
                    return "done";
                }, Duration.ofSeconds(10)));

        assertThat(second.get(20, TimeUnit.SECONDS)).isEqualTo("done");
        first.get(5, TimeUnit.SECONDS);
        assertThat(events).containsExactly("first-start", "first-end", "second");
        assertThat(redis.hasKey(key)).isFalse();
    }

    @Test
    void lockHeldByAnotherInstanceTimesOut() {
        StringRedisTemplate redis = RunningProgram.context().getBean(StringRedisTemplate.class);
        String key = "test:lock:remote";
        // 其它实例持有的锁
        redis.opsForValue().set(key, "1", Duration.ofMinutes(1));
        try {
            assertThatThrownBy(() -> LockUtil.executeByLock(key, () -> "x", Duration.ofSeconds(1)))
                    .isInstanceOf(BusinessException.class)
                    .hasMessage("未获取到锁" + key + "，等待超时");
        } finally {
            redis.delete(key);
        }
        assertThat(LockUtil.executeByLock(key, () -> "x", Duration.ofSeconds(1))).isEqualTo("x");
    }

    @Test
    @SuppressWarnings("unchecked")
    void limiterRejectsOverThreshold() {
        RedisTemplate<Object, Object> redisTemplate = RunningProgram.context().getBean("redisTemplate", RedisTemplate.class);
        // 限流的key不加前缀
        StringRedisTemplate redis = new StringRedisTemplate(redisTemplate.getConnectionFactory());
        redis.afterPropertiesSet();
        redis.opsForHash().delete("{cloudt}:limiter", "test:import");
        LimiterUtil limiter = LimiterUtil.getInstance(redisTemplate, "test:import");

        assertThat(limiter.updateLimiter(3, 2, true)).isTrue();
        assertThat(limiter.updateLimiter(3, 2, true)).isFalse();
        assertThat(limiter.updateLimiter(3, 1, true)).isTrue();
        assertThat(redis.opsForHash().get("{cloudt}:limiter", "test:import")).isEqualTo("3");

        assertThat(limiter.updateLimiter(3, 2, false)).isTrue();
        assertThat(redis.opsForHash().get("{cloudt}:limiter", "test:import")).isEqualTo("1");
        assertThat(limiter.updateLimiter(3, 2, true)).isTrue();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
