package example;

import com.dradanex.boot.log.queue.LogEvent;
import com.lmax.disruptor.RingBuffer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * 日志部分测试共用：日志库、POST请求、向日志队列发布日志、过期日志清理任务
 */
final class LogTestSupport {

    private LogTestSupport() {
    }

    /**
     * 等待条件成立
     *
     * @param timeout   最长等待时间
     * @param condition 条件
     */
    static void await(Duration timeout, Callable<Boolean> condition) {
        awaitValue(timeout, () -> Boolean.TRUE.equals(condition.call()) ? Optional.of(true) : Optional.empty());
    }

    /**
     * 等待取得值
     *
     * @param timeout 最长等待时间
     * @param value   取值，尚未取得时为空
     * @param <T>     值类型
     * @return 值
     */
    static <T> T awaitValue(Duration timeout, Callable<Optional<T>> value) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            try {
                Optional<T> result = value.call();
                if (result.isPresent()) {
                    return result.get();
                }
                if (System.nanoTime() > deadline) {
                    throw new AssertionError("等待超时：" + timeout);
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (RuntimeException | AssertionError e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return 日志存储（database）所连接的库
     */
    static JdbcTemplate logDatabase() {
        Environment env = RunningProgram.context().getEnvironment();
        String prefix = "elitesland.log.repository.database.";
        return new JdbcTemplate(new DriverManagerDataSource(env.getProperty(prefix + "url"),
                env.getProperty(prefix + "username"), env.getProperty(prefix + "password")));
    }

    static HttpResponse<String> get(int port, String path, String... headers) {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET(), headers);
    }

    static HttpResponse<String> post(int port, String path, String json, String... headers) {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)), headers);
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder, String... headers) {
        if (headers.length > 0) {
            builder.headers(headers);
        }
        try {
            return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static void publish(ApplicationContext context, Object log) {
        RingBuffer<LogEvent> ringBuffer = (RingBuffer<LogEvent>) context.getBeanProvider(
                ResolvableType.forClassWithGenerics(RingBuffer.class, LogEvent.class)).getObject();
        ringBuffer.publishEvent((event, sequence, l) -> event.setLog(l), log);
    }

    /**
     * @param configClass 注册清理任务的配置（AccessLogConfig、LoginLogConfig）
     * @return 该配置注册的过期日志清理任务
     */
    static List<FixedDelayTask> cleanupTasks(ApplicationContext context, Class<?> configClass) {
        return context.getBeansOfType(ScheduledTaskHolder.class).values().stream()
                .flatMap(holder -> holder.getScheduledTasks().stream())
                .map(ScheduledTask::getTask)
                .filter(task -> task instanceof FixedDelayTask
                        && task.getRunnable().getClass().getName().startsWith(configClass.getName() + "$$Lambda"))
                .map(FixedDelayTask.class::cast)
                .collect(Collectors.toList());
    }
}
