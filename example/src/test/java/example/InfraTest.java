package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.data.support.id.provider.snowflake.SnowflakeProvider;
import com.dradanex.boot.data.util.DatabaseUtil;
import com.dradanex.boot.data.util.JsqlParserUtil;
import com.dradanex.boot.data.util.TransactionUtil;
import com.dradanex.boot.flyway.common.FlywayBuilder;
import com.dradanex.boot.provider.CloudtIdCreator;
import com.dradanex.boot.provider.IdFactory;
import com.dradanex.boot.flyway.common.FlywayHelper;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.task.delay.common.DelayTaskSender;
import com.dradanex.boot.task.retry.RetryTask;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import example.redis.DemoMessageSubscribe;
import example.service.DemoOrderService;
import example.spi.ChineseGreeting;
import example.spi.EnglishGreeting;
import example.spi.GreetingService;
import example.task.NoticeRetryService;
import example.task.NoticeRetryTaskProvider;
import example.task.OrderTimeoutTaskHandler;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dromara.dynamictp.core.support.ThreadPoolBuilder;
import org.dromara.dynamictp.core.support.task.wrapper.TaskWrappers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 基础设施：SPI、Redis、Flyway、事务、线程池
 */
@ExtendWith(OutputCaptureExtension.class)
class InfraTest {

    @Test
    void spiProxyCallsPrimaryProvider() {
        ConfigurableApplicationContext context = RunningProgram.context();
        GreetingService greetingService = context.getBean(GreetingService.class);

        assertThat(context.containsBean("example.spi.GreetingServiceSpiService")).isTrue();
        assertThat(greetingService.greet("张三")).isEqualTo("你好，张三");
        // Spring Bean 与 ServiceLoader 的实现都被加载
        assertThat(greetingService.instancesAll()).hasSize(2)
                .hasAtLeastOneElementOfType(ChineseGreeting.class)
                .hasAtLeastOneElementOfType(EnglishGreeting.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void redisKeysCarryPrefix() {
        ConfigurableApplicationContext context = RunningProgram.context();
        RedisUtils redisUtils = context.getBean(RedisUtils.class);
        StringRedisTemplate plain = new StringRedisTemplate(context.getBean(StringRedisTemplate.class).getConnectionFactory());
        plain.afterPropertiesSet();

        assertThat(redisUtils.set("test:order", 42L, 60)).isTrue();
        assertThat(redisUtils.get("test:order")).isEqualTo(42L);
        assertThat(plain.getExpire("cloudt_example:tenant_default:test:order")).isBetween(1L, 60L);
        redisUtils.del("test:order");
        assertThat(plain.hasKey("cloudt_example:tenant_default:test:order")).isFalse();

        // 缓存的key为 前缀:缓存名::key
        context.getBean(CacheManager.class).getCache("order").put("7", "订单7");
        assertThat(plain.hasKey("cloudt_example:tenant_default:order::7")).isTrue();
        context.getBean(CacheManager.class).getCache("order").evict("7");
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishedMessageReachesSubscriber() throws Exception {
        ConfigurableApplicationContext context = RunningProgram.context();
        DemoMessageSubscribe subscribe = context.getBean(DemoMessageSubscribe.class);
        context.getBean("redisTemplate", RedisTemplate.class).convertAndSend(DemoMessageSubscribe.CHANNEL, "订单已创建");

        for (int i = 0; i < 50 && subscribe.getMessages().isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(subscribe.getMessages()).containsExactly("订单已创建");
    }

    @Test
    void flywayMigratesSystemAndTenantSchema() {
        ConfigurableApplicationContext context = RunningProgram.context();
        JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
        assertThat(jdbcTemplate.queryForObject(
                "select count(*) from cloudt.flyway_schema_history where script = 'V1__demo_order.sql' and success", Integer.class))
                .isEqualTo(1);

        jdbcTemplate.execute("drop schema if exists cloudt_tx1 cascade");
        FlywayBuilder flywayBuilder = context.getBean(FlywayBuilder.class);
        context.getBean(FlywayHelper.class).migrate(() -> flywayBuilder.createFlywayForTenant("cloudt", "tx1"));
        assertThat(jdbcTemplate.queryForObject("select count(*) from cloudt_tx1.demo_order", Integer.class)).isZero();
    }

    @Test
    void writeMethodsCommitOrRollBackTogether() {
        ConfigurableApplicationContext context = RunningProgram.context();
        DemoOrderService orderService = context.getBean(DemoOrderService.class);
        String customer = "客户" + System.nanoTime();

        orderService.saveOrders(List.of(customer, customer));
        assertThat(orderService.countOrders(customer)).isEqualTo(2);
        assertThatThrownBy(() -> orderService.saveOrders(List.of(customer, " ")))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(orderService.countOrders(customer)).isEqualTo(2);

        // 只读方法可在已有事务中执行
        Integer inTransaction = context.getBean(TransactionTemplate.class).execute(s -> orderService.countOrders(customer));
        assertThat(inTransaction).isEqualTo(2);
    }

    @Test
    void endpointListsRunningTasks() throws Exception {
        RunningProgram.context();
        ThreadPoolExecutor pool = ThreadPoolHolder.createThreadPool("test-endpoint-");
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.execute(() -> {
            running.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            assertThat(running.await(10, TimeUnit.SECONDS)).isTrue();
            assertThat(RunningProgram.get("/actuator/cloudt-threadPool", "Authorization", AuthTokens.admin()).body())
                    .contains("\"test-endpoint-cloudT-dtp-common\":{\"test-endpoint--1\":{")
                    .contains("\"startTime\"");
        } finally {
            release.countDown();
        }
    }

    @Test
    void exceptionTaskWrapperLogsFailure(CapturedOutput output) throws Exception {
        RunningProgram.context();
        ThreadPoolExecutor pool = ThreadPoolBuilder.newBuilder()
                .threadPoolName("test-exception-pool")
                .taskWrappers(TaskWrappers.getInstance().getByNames(Set.of("cloudt-exption")))
                .buildDynamic();
        pool.execute(() -> {
            throw new IllegalStateException("任务失败");
        });
        for (int i = 0; i < 50 && !output.getOut().contains("任务失败"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(output.getOut()).contains("CloudtExceptionTaskWrapper").contains("异常：");
        pool.shutdown();
    }

    @Test
    void idFactoryUsesSnowflakeProvider() {
        ConfigurableApplicationContext context = RunningProgram.context();
        assertThat(context.getBean(CloudtIdCreator.class)).isInstanceOf(SnowflakeProvider.class);

        Set<Long> ids = ConcurrentHashMap.newKeySet();
        IntStream.range(0, 20_000).parallel().forEach(i -> ids.add(IdFactory.generateLong()));
        assertThat(ids).hasSize(20_000);
    }

    @Test
    void transactionAndSqlUtilities() throws Exception {
        ConfigurableApplicationContext context = RunningProgram.context();
        JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
        assertThat(DatabaseUtil.getDatabaseType(jdbcTemplate.getDataSource())).isEqualTo(Database.POSTGRESQL);

        List<String> events = new java.util.ArrayList<>();
        TransactionUtil.executeAfterCommit(() -> events.add("无事务立即执行"));
        TransactionUtil.executeAfterCommit(() -> events.add("丢弃"), true);
        TransactionTemplate transactionTemplate = context.getBean(TransactionTemplate.class);
        transactionTemplate.executeWithoutResult(status -> {
            TransactionUtil.executeAfterCommit(() -> events.add("提交后执行"));
            events.add("外层结束");
        });
        // 外层回滚：新事务中的数据已独立提交，提交后任务不执行
        String customer = "新事务客户" + System.nanoTime();
        transactionTemplate.executeWithoutResult(status -> {
            TransactionUtil.executeAfterCommit(() -> events.add("不应执行"));
            TransactionUtil.executeWithNewTransaction(t ->
                    jdbcTemplate.update("insert into demo_order(customer) values (?)", customer));
            status.setRollbackOnly();
        });
        assertThat(context.getBean(DemoOrderService.class).countOrders(customer)).isEqualTo(1);
        assertThat(events).containsExactly("无事务立即执行", "外层结束", "提交后执行");

        assertThat(JsqlParserUtil.existsColumnOfWhere("select * from t where a = 1 and (b.delete_flag = 0 or c > 2)",
                c -> c.getColumnName().equals("delete_flag"))).isTrue();
        assertThat(JsqlParserUtil.existsColumnOfWhere("update t set delete_flag = 1 where id = 3",
                c -> c.getColumnName().equals("delete_flag"))).isFalse();
    }

    @Test
    void spiChoosesProviderByTenantIndustry() {
        GreetingService greetingService = RunningProgram.context().getBean(GreetingService.class);
        SysTenantDTO catering = new SysTenantDTO();
        catering.setId(1002L);
        catering.setIndustry("catering");
        TenantContextHolder.setCurrentTenant(catering);
        try {
            assertThat(greetingService.greet("李四")).isEqualTo("Hello, 李四");
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
        // 无租户时调用首选实现
        assertThat(greetingService.greet("李四")).isEqualTo("你好，李四");
    }

    @Test
    void delayTaskRunsWhenDueUnlessCancelled() throws Exception {
        ConfigurableApplicationContext context = RunningProgram.context();
        DelayTaskSender sender = context.getBean(DelayTaskSender.class);
        OrderTimeoutTaskHandler handler = context.getBean(OrderTimeoutTaskHandler.class);
        String order = "SO" + System.nanoTime();
        String cancelled = order + "-C";

        sender.send(OrderTimeoutTaskHandler.TASK_TYPE, order, order, LocalDateTime.now().plusSeconds(1));
        sender.send(OrderTimeoutTaskHandler.TASK_TYPE, cancelled, cancelled, LocalDateTime.now().plusSeconds(1));
        sender.cancel(OrderTimeoutTaskHandler.TASK_TYPE, cancelled);
        assertThat(handler.getClosedOrders()).doesNotContain(order);

        for (int i = 0; i < 100 && !handler.getClosedOrders().contains(order); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        TimeUnit.SECONDS.sleep(2);
        assertThat(handler.getClosedOrders()).contains(order).doesNotContain(cancelled);
    }

    @Test
    void retryServiceRunsDueTasksAndStoresResult() throws Exception {
        ConfigurableApplicationContext context = RunningProgram.context();
        NoticeRetryTaskProvider provider = context.getBean(NoticeRetryTaskProvider.class);
        NoticeRetryService retryService = context.getBean(NoticeRetryService.class);
        String ok = "notice" + System.nanoTime();
        String bad = "bad" + System.nanoTime();
        for (String taskId : List.of(ok, bad)) {
            RetryTask task = new RetryTask();
            task.setTaskId(taskId);
            task.setRetryTime(retryService.generateNextRetryTime(LocalDateTime.now(), 0));
            provider.save(task);
        }

        for (int i = 0; i < 150 && !(provider.getResults().containsKey(ok) && provider.getResults().containsKey(bad)); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(provider.getResults()).containsEntry(ok, "成功").containsEntry(bad, "失败");
        assertThat(retryService.getSentNotices()).contains(ok).doesNotContain(bad);
        // 超过最大重试次数后不再重试
        assertThat(retryService.generateNextRetryTime(LocalDateTime.now(), 3)).isNull();
    }
}
