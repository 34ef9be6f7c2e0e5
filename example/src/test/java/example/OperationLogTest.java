package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.log.service.OperationLogMqMessageServiceImpl;
import com.dradanex.boot.log.service.OperationLogRedisMqMessageServiceImpl;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.core.ResolvableType;
import org.springframework.data.redis.connection.stream.ObjectRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 操作日志（示例程序 operation-log.enabled=true、mq-service-type=redis）：写入Redis Stream，来自切面与拦截器；mq-service-type=mq 时经消息队列发往topic
 */
class OperationLogTest {

    private static final String STREAM = "example_YST_OPERATION_LOG_TOPIC";

    @Test
    void businessOperationAspectSendsOneLogPerCall() {
        String lastId = lastId();
        String customer = UUID.randomUUID().toString();
        LogTestSupport.post(RunningProgram.port(), "/demo/log/orders", "{\"customer\":\"" + customer + "\"}");

        OperationLogDTO log = LogTestSupport.awaitValue(Duration.ofSeconds(20), () -> logsAfter(lastId).stream()
                .filter(l -> "orderNo".equals(l.getBusinessParam()) && l.getOperationAfterData().contains(customer))
                .findFirst());
        assertThat(log.getBusinessType()).isEqualTo("DemoOrder");
        assertThat(log.getOperationType()).isEqualTo("ADD");
        assertThat(log.getOperationDescription()).isEqualTo("创建示例订单");
        assertThat(log.getSource()).isEqualTo("auto");
        assertThat(log.getSuccess()).isTrue();
        assertThat(log.getExceptionDesc()).isEqualTo("200;操作成功");
        assertThat(log.getRequestUrl()).isEqualTo("/demo/log/orders");
        // 请求没有带跟踪号
        assertThat(log.getTraceIdSys()).isNull();
        assertThat(log.getDelayed()).isNotNull();
        assertThat(log.getOperationBeforeData()).contains("SO-" + customer);
        // Redis方式：消息键在ext2，ext3为 前缀+YST_OPERATION_LOG_TOPIC_+键
        assertThat(log.getExt3()).isEqualTo(STREAM + "_" + log.getExt2());
        assertThat(logsAfter(lastId).stream().filter(l -> l.getOperationAfterData() != null
                && l.getOperationAfterData().contains(customer) && "orderNo".equals(l.getBusinessParam()))).hasSize(1);
        assertThat(RunningProgram.context().getBean(OperationLogMqMessageService.class))
                .isInstanceOf(OperationLogRedisMqMessageServiceImpl.class);
    }

    @Test
    void mqServiceTypeSendsOperationLogOnTheTopicOverTheBinder() throws Exception {
        String orderNo = "SO-" + UUID.randomUUID();
        RunningProgram.withAnotherInstance(second -> {
            OperationLogMqMessageService service = second.getBean(OperationLogMqMessageService.class);
            assertThat(service).isInstanceOf(OperationLogMqMessageServiceImpl.class);
            OperationLogDTO log = service.quickNewOperationLogDTO("DemoOrder", orderNo, OperationTypeEnum.ADD, "创建示例订单");
            assertThat(service.sendSyncOperationLogMqMessage(log).isSuccess()).isTrue();
        }, "--elitesland.log.operation-log.mq-service-type=mq", "--spring.datasource.hikari.maximum-pool-size=2");
        assertThat(MqTest.pullBodies(STREAM, bodies -> bodies.stream().anyMatch(b -> b.contains(orderNo))))
                .anySatisfy(body -> assertThat(body).contains("\"businessParam\":\"" + orderNo + "\"").contains("创建示例订单"));
    }

    @Test
    void interceptorLogsIncludedControllersButNotExcludedOrRpcUris() throws InterruptedException {
        String lastId = lastId();
        String token = AuthTokens.bearer(AuthTokens.user("carol", 78L, Duration.ofMinutes(5)));
        assertThat(RunningProgram.get("/rpc/demo/log/ping", "Authorization", token).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.get("/demo/log/quiet/1").statusCode()).isEqualTo(200);
        String traceId = "TR-" + UUID.randomUUID();
        assertThat(RunningProgram.get("/demo/log/orders/1", "Authorization", token, "cloudt_traceId", traceId).statusCode()).isEqualTo(200);

        OperationLogDTO log = LogTestSupport.awaitValue(Duration.ofSeconds(20), () -> logsAfter(lastId).stream()
                .filter(l -> "查询示例订单".equals(l.getOperationDescription())).findFirst());
        // 类型取@Api的tags（方法上没有@BusinessObjectOperation），描述取@ApiOperation
        assertThat(log.getBusinessType()).isEqualTo("示例订单");
        assertThat(log.getOperationType()).isEqualTo("ELSE");
        assertThat(log.getBusinessParam()).isEqualTo("/");
        assertThat(log.getSuccess()).isTrue();
        // 日志在请求线程中构建：带有请求的地址、方法与登录用户
        assertThat(log.getRequestUrl()).isEqualTo("/demo/log/orders/1");
        assertThat(log.getRequestMethod()).isEqualTo("GET");
        assertThat(log.getOperationUserName()).isEqualTo("carol");
        // 访问日志放入MDC的请求头跟踪号在操作日志构建后才清除
        assertThat(log.getTraceIdSys()).isEqualTo(traceId);
        Thread.sleep(1000);
        assertThat(logsAfter(lastId).stream().map(OperationLogDTO::getOperationDescription).collect(Collectors.toList()))
                .doesNotContain("服务间调用", "查询示例订单（不记录操作日志）");
    }

    @SuppressWarnings("unchecked")
    private static RedisTemplate<String, String> redis() {
        return (RedisTemplate<String, String>) RunningProgram.context().getBeanProvider(
                ResolvableType.forClassWithGenerics(RedisTemplate.class, String.class, String.class)).getObject();
    }

    private static String lastId() {
        List<ObjectRecord<String, OperationLogDTO>> last = redis().opsForStream()
                .reverseRange(OperationLogDTO.class, STREAM, org.springframework.data.domain.Range.unbounded(),
                        org.springframework.data.redis.connection.RedisZSetCommands.Limit.limit().count(1));
        return last == null || last.isEmpty() ? "0-0" : last.get(0).getId().getValue();
    }

    private static List<OperationLogDTO> logsAfter(String id) {
        List<ObjectRecord<String, OperationLogDTO>> records = redis().opsForStream()
                .read(OperationLogDTO.class, StreamOffset.create(STREAM, ReadOffset.from(id)));
        return records == null ? List.of() : records.stream().map(ObjectRecord::getValue).collect(Collectors.toList());
    }
}
