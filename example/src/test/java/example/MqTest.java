package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.boot.mq.compensate.utils.MQConsumeUtils;
import com.dradanex.boot.mq.config.support.NoopMessageQueueTemplate;
import com.dradanex.boot.mq.config.support.queue.MqProvider;
import com.dradanex.boot.provider.TenantClientProvider;
import com.alibaba.cloud.stream.binder.rocketmq.support.RocketMQMessageConverterSupport;
import example.mq.DemoOrderListener;
import example.mq.DemoOrderMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 消息队列：经RocketMQ发布与消费、本地消费与判重、Redis Stream、禁用MQ、topic与绑定、actuator端点、审计日志、补偿接口
 */
@ExtendWith(OutputCaptureExtension.class)
class MqTest {

    private static final String TOPIC = "cloudt_message_delegate_channel";

    @Test
    void publishedMessageIsConsumedThroughRocketMqWithTenantTraceAndKeys(CapturedOutput output) {
        String orderNo = "MQ-" + UUID.randomUUID();
        assertThat(post("/demo/mq/orders?orderNo=" + orderNo + "&amount=5", "", "X-Tenant-Code", "t001").body()).contains("\"success\":true");

        DemoOrderListener.Consumed consumed = await(() -> consumed(RunningProgram.context(), orderNo), 90);
        assertThat(consumed.tenantCode()).isEqualTo("t001");
        assertThat(consumed.thread()).startsWith("ConsumeMessageThread_");
        assertThat(output).contains("sent MQ message result：demo_order_created->" + TOPIC + ", true");
        // 业务键在消息的KEYS中，按业务键可从broker查到消息，其中带有租户与跟踪号
        MessageExt sent = findByKey(orderNo);
        assertThat(sent.getKeys()).endsWith(" " + orderNo);
        assertThat(sent.getUserProperty("current_tenant_id")).isEqualTo("1001");
        assertThat(sent.getUserProperty("cloudt_traceid")).isEqualTo(consumed.traceId()).startsWith("cloudt-example");
    }

    @Test
    void messageCarriesTheRequestTraceIdAndAGeneratedOneStaysOutOfTheSendingThread() {
        String trace = "T-" + UUID.randomUUID();
        String orderNo = "TRACE-" + UUID.randomUUID();
        assertThat(post("/demo/mq/orders?orderNo=" + orderNo + "&mode=publishSync", "", "cloudt_traceId", trace).statusCode()).isEqualTo(200);
        assertThat(findByKey(orderNo).getUserProperty("cloudt_traceid")).isEqualTo(trace);
        JdbcTemplate db = LogTestSupport.logDatabase();
        LogTestSupport.await(Duration.ofSeconds(30), () -> db.queryForObject(
                "select count(*) from sys_access_log where trace_id = ? and uri = '/demo/mq/orders'", Integer.class, trace) == 1);

        MDC.remove(AbstractLogTraceHandler.MDC_TRACE_ID);
        RunningProgram.context().getBean(MessageQueueTemplate.class).publishMessageSync(null, DemoOrderListener.CHANNEL, new DemoOrderMessage(orderNo + "-2", 1));
        assertThat(MDC.get(AbstractLogTraceHandler.MDC_TRACE_ID)).isNull();
    }

    @Test
    void sendWithLocalListenerRunsInProcessOnceAndNotForDisabledApp(CapturedOutput output) {
        MessageQueueTemplate template = RunningProgram.context().getBean(MessageQueueTemplate.class);
        String orderNo = "LOCAL-" + UUID.randomUUID();
        DemoOrderMessage message = new DemoOrderMessage(orderNo, 1);
        template.sendMessageSync(null, DemoOrderListener.CHANNEL, message);
        template.sendMessageSync(null, DemoOrderListener.CHANNEL, message);
        template.sendMessageSync("blocked-app", DemoOrderListener.CHANNEL, new DemoOrderMessage(orderNo + "-blocked", 1));

        List<DemoOrderListener.Consumed> consumed = listener(RunningProgram.context()).getConsumed().stream()
                .filter(c -> c.message().getOrderNo().startsWith(orderNo)).toList();
        assertThat(consumed).singleElement().satisfies(c -> assertThat(c.thread()).isEqualTo(Thread.currentThread().getName()));
        assertThat(output).contains("本地消息：demo_order_created", "消息已重复：null，demo_order_created", "blocked-app的消息发送已禁用");
    }

    @Test
    void logStorageRecordsSendAndFailedConsume(CapturedOutput output) {
        String orderNo = "FAIL-" + UUID.randomUUID();
        RunningProgram.context().getBean(MessageQueueTemplate.class).publishMessage(DemoOrderListener.CHANNEL, new DemoOrderMessage(orderNo, -1));

        await(() -> output.getOut().lines().filter(l -> l.contains("consume message:cloudt-example") && l.contains(orderNo)).findFirst().orElse(null), 90);
        assertThat(output.getOut().lines().filter(l -> l.contains("consume message:cloudt-example") && l.contains(orderNo)))
                .singleElement().asString().contains(", false, java.lang.IllegalArgumentException: 订单金额不能为负：" + orderNo);
        assertThat(output).contains("\"businessKey\":\"" + orderNo + "\"").contains("send message result:");
    }

    @Test
    void topicsAndBindingsComeFromMqProperties(CapturedOutput output) {
        Environment env = RunningProgram.context().getEnvironment();
        String bindings = "spring.cloud.stream.bindings.";
        assertThat(env.getProperty(bindings + TOPIC + "_output.destination")).isEqualTo(TOPIC);
        assertThat(env.getProperty(bindings + TOPIC + "_output.producer.error-channel-enabled")).isEqualTo("true");
        assertThat(env.getProperty(bindings + TOPIC + "_input.destination")).isEqualTo(TOPIC);
        assertThat(env.getProperty(bindings + TOPIC + "_input.group")).isEqualTo("cloudt_message_consumer_cloudt-example");
        // topic-mappings：没有topic前缀时消费组也不带"null"
        assertThat(env.getProperty(bindings + "cloudt_example_audit_input.destination")).isEqualTo("cloudt_example_audit");
        assertThat(env.getProperty(bindings + "cloudt_example_audit_input.group")).isEqualTo("cloudt_example_auditcloudt_message_consumer_cloudt-example");

        RunningProgram.context().getBean(MessageQueueTemplate.class).publishMessageSync(null, "demo_audit", new DemoOrderMessage("AUDIT-" + UUID.randomUUID(), 1));
        assertThat(output).contains("sent MQ message result：demo_audit->cloudt_example_audit, true");
    }

    @Test
    void actuatorListsListenersPerChannel() {
        assertThat(RunningProgram.get("/actuator/cloudt-mq", "Authorization", AuthTokens.admin()).body())
                .isEqualTo("{\"consumers\":[{\"demo_order_created\":[\"example.mq.DemoOrderListener\"]}]}");
    }

    @Test
    void failedMessageIsKeptFoundAndResentToItsTopic() throws Exception {
        String key = "K-" + UUID.randomUUID();
        String body = "{\"orderNo\":\"" + key + "\"}";
        String base = "/sys/sysRocketMqConsumeFailLog/";
        String id = data(post(base + "createOne", "{\"tenantId\":-1,\"typeId\":2,\"alreadyDeal\":\"TO_BE_PROCESSED\",\"consumerKey\":\"" + key
                + "\",\"consumerTopic\":\"cloudt_example_resend\",\"consumerBoby\":\"" + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String otherId = data(post(base + "createOne", "{\"tenantId\":-1,\"consumerKey\":\"" + key + "-other\"}"));

        assertThat(get(base + "findCodeOne/" + key).body()).contains("\"id\":\"" + id + "\"");
        assertThat(post(base + "search", "{\"consumerKey\":\"" + key + "\"}").body())
                .contains("\"total\":\"1\"").contains("\"consumerBobyString\":\"" + body.replace("\"", "\\\"") + "\"");

        assertThat(post(base + "sendFailMessage", "{\"consumerKey\":\"" + key + "\"}").body()).contains("\"success\":true");
        assertThat(get(base + "findIdOne/" + id).body()).contains("\"deleteFlag\":1");
        assertThat(pullBodies("cloudt_example_resend", body)).contains(body);
        assertThat(delete(base + "deleteOne/" + otherId).body()).contains("\"success\":true");
    }

    @Test
    void consumeLogRecordsBinderHeadersAndIsServed() {
        String orderNo = "LOG-" + UUID.randomUUID();
        ConfigurableApplicationContext context = RunningProgram.context();
        context.getBean(MessageQueueTemplate.class).publishMessageSync(null, DemoOrderListener.CHANNEL, new DemoOrderMessage(orderNo, 1));
        MessageExt sent = findByKey(orderNo);

        // 记录消息：消息头与binder交给监听的相同
        context.getBean(MQConsumeUtils.class).recordMessage(RocketMQMessageConverterSupport.convertMessage2Spring(sent).getHeaders());
        assertThat(context.getBean(JdbcTemplate.class).queryForObject("select consumer_topic || ' ' || consumer_key from cloudt.sys_rocket_mq_consume_log where message_id = ?",
                String.class, sent.getMsgId())).isEqualTo(TOPIC + " " + sent.getKeys());

        String base = "/sys/sysRocketMqConsumeLog/";
        String id = data(post(base + "createOne", "{\"tenantId\":-1,\"consumerKey\":\"" + orderNo + "\",\"messageId\":\"M-" + orderNo + "\"}"));
        assertThat(get(base + "findCodeOne/" + orderNo).body()).contains("\"id\":\"" + id + "\"");
        assertThat(post(base + "search", "{\"messageId\":\"M-" + orderNo + "\"}").body()).contains("\"total\":\"1\"");
    }

    @Test
    void compensateApiGroupInApiDocumentation() {
        assertThat(RunningProgram.get("/swagger-resources").body()).contains("\"name\":\"CompensateMQ\"");
        assertThat(RunningProgram.get("/v3/api-docs?group=CompensateMQ").body())
                .contains("\"/sys/sysRocketMqConsumeFailLog/sendFailMessage\"").contains("\"/sys/sysRocketMqConsumeLog/search\"")
                .doesNotContain("/demo/");
    }

    @Test
    void redisStreamCarriesMessagesWithTenant() {
        RunningProgram.withAnotherInstance(second -> {
            assertThat(second.getBean(MqProvider.class).getClass().getSimpleName()).isEqualTo("RedisStreamMqProvider");
            String orderNo = "RS-" + UUID.randomUUID();
            TenantContextHolder.setCurrentTenant(second.getBean(TenantClientProvider.class).getTenantByCode("t002"));
            try {
                second.getBean(MessageQueueTemplate.class).publishMessage(DemoOrderListener.CHANNEL, new DemoOrderMessage(orderNo, 2));
            } finally {
                TenantContextHolder.clearCurrentTenant();
            }
            DemoOrderListener.Consumed consumed = await(() -> consumed(second, orderNo), 30);
            assertThat(consumed.tenantCode()).isEqualTo("t002");
            assertThat(consumed.thread()).startsWith("cloudt-redis-stream");
            assertThat(consumed.traceId()).startsWith("cloudt-example");
        }, "--elitesland.mq.queue-type=REDIS_STREAM");
    }

    @Test
    void disabledMqOnlyLogs(CapturedOutput output) {
        RunningProgram.withAnotherInstance(second -> {
            assertThat(second.getBean(MessageQueueTemplate.class)).isInstanceOf(NoopMessageQueueTemplate.class);
            assertThat(second.getBeanProvider(MqProvider.class).getIfAvailable()).isNull();
            second.getBean(MessageQueueTemplate.class).publishMessage(DemoOrderListener.CHANNEL, new DemoOrderMessage("OFF-1", 1));
            assertThat(output).contains("CloudtMQ已禁用", "MQ已禁用");
            assertThat(listener(second).getConsumed()).isEmpty();
        }, "--elitesland.mq.enabled=false");
    }

    private static DemoOrderListener listener(ConfigurableApplicationContext context) {
        return context.getBean(DemoOrderListener.class);
    }

    private static DemoOrderListener.Consumed consumed(ConfigurableApplicationContext context, String orderNo) {
        return listener(context).getConsumed().stream().filter(c -> c.message().getOrderNo().equals(orderNo)).findFirst().orElse(null);
    }

    /**
     * 按KEYS从broker查询消息（索引由broker异步建立）
     */
    private static MessageExt findByKey(String key) {
        RocketMQTemplate rocketMQTemplate = RunningProgram.context().getBean(RocketMQTemplate.class);
        return await(() -> {
            try {
                List<MessageExt> found = rocketMQTemplate.getProducer().queryMessage(TOPIC, key, 8, 0, Long.MAX_VALUE).getMessageList();
                return found.isEmpty() ? null : found.get(0);
            } catch (Exception e) {
                return null;
            }
        }, 30);
    }

    /**
     * 从topic的各队列开头拉取消息，直到取到期望的消息体
     */
    private static List<String> pullBodies(String topic, String expected) throws Exception {
        return pullBodies(topic, bodies -> bodies.contains(expected));
    }

    /**
     * 从topic的各队列开头拉取消息，直到已取到的消息体满足条件
     */
    static List<String> pullBodies(String topic, java.util.function.Predicate<List<String>> done) throws Exception {
        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("cloudt_example_test_" + UUID.randomUUID().toString().substring(0, 8));
        consumer.setNamesrvAddr(RunningProgram.context().getEnvironment().getProperty("rocketmq.name-server"));
        consumer.setInstanceName("test-" + UUID.randomUUID());
        consumer.setAutoCommit(false);
        consumer.start();
        try {
            consumer.assign(consumer.fetchMessageQueues(topic));
            List<String> bodies = new java.util.ArrayList<>();
            for (int i = 0; i < 30 && !done.test(bodies); i++) {
                consumer.poll(1000).forEach(m -> bodies.add(new String(m.getBody(), StandardCharsets.UTF_8)));
            }
            return bodies;
        } finally {
            consumer.shutdown();
        }
    }

    private static <T> T await(Supplier<T> supplier, int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("在" + seconds + "秒内未等到结果");
    }

    private static String data(HttpResponse<String> response) {
        assertThat(response.body()).contains("\"success\":true");
        return response.body().replaceAll(".*\"data\":\"(\\d+)\".*", "$1");
    }

    private static HttpResponse<String> get(String path) {
        return RunningProgram.get(path, "Authorization", userToken());
    }

    private static HttpResponse<String> post(String path, String json) {
        return send(HttpRequest.newBuilder(uri(path)).header("Authorization", userToken()).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private static HttpResponse<String> post(String path, String json, String header, String value) {
        return send(HttpRequest.newBuilder(uri(path)).header(header, value).POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private static HttpResponse<String> delete(String path) {
        return send(HttpRequest.newBuilder(uri(path)).header("Authorization", userToken()).DELETE());
    }

    private static String userToken() {
        return AuthTokens.bearer(AuthTokens.user("mq-operator", 31L, Duration.ofMinutes(10)));
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + RunningProgram.port() + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) {
        try {
            return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
