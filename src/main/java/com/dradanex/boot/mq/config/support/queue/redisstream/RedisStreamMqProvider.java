/*
 * Carries application messages through one shared Redis stream. sendMessage packs channel, message
 * id, tenant, payload and trace id into a flat string map and appends it as a stream record. After
 * startup, initConsumer subscribes this node to the same stream through a consumer group, so each
 * record goes to one consumer of that group. The listener unpacks the fields, restores the trace
 * id and an execution context, resolves the tenant and passes the message to the inherited
 * consumeMessage. It then acknowledges the record and clears the per-thread state.
 */
package com.dradanex.boot.mq.config.support.queue.redisstream;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.mq.config.support.queue.AbstractMqProvider;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.boot.util.ObjUtil;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamRecords;

/**
 * 基于 Redis Stream实现消息队列，支持集群中消费(单个类型消息集群中任意一节点收到进行消费)
 * 支持消息确认
 *
 */
public class RedisStreamMqProvider extends AbstractMqProvider implements ApplicationRunner {
    private static final Logger logger = CloudtBootLoggerFactory.MQ_REDIS.getLogger(RedisStreamMqProvider.class);

    /**
     * Every channel shares this single stream; the channel travels as a field inside each record,
     * not as a separate key.
     */
    private static final String STREAM_KEY = "cloudt_message_delegate_channel";

    /**
     * Field names inside each stream record; producer and listener read and write the same keys,
     * so renaming one breaks reading of records already in the stream.
     */
    private static final String MSG_TENANT_CODE = "_tenant_code";
    private static final String MSG_TENANT_ID = "_tenant_id";
    private static final String MSG_CHANNEL = "_channel";
    private static final String MSG_MESSAGE_ID = "_message_id";
    private static final String MSG_PAYLOAD = "_payload";
    private static final String MSG_TRACEID = "_trace_id";

    private final CloudtMqProperties properties;
    private final RedisUtils redisUtils;
    private final RedisWrapper redisWrapper;
    private final TenantClientProvider tenantClientProvider;
    private final TenantDataIsolateProvider tenantDataIsolateProvider;
    private final String applicationName;

    public RedisStreamMqProvider(
            CloudtMqProperties properties,
            List<MessageQueueStorage> queueStorageList,
            RedisUtils redisUtils,
            RedisWrapper redisWrapper,
            TenantClientProvider tenantClientProvider,
            TenantDataIsolateProvider tenantDataIsolateProvider,
            String applicationName) {
        super(properties, queueStorageList, tenantClientProvider, applicationName);
        this.properties = properties;
        this.redisUtils = redisUtils;
        this.redisWrapper = redisWrapper;
        this.tenantClientProvider = tenantClientProvider;
        this.tenantDataIsolateProvider = tenantDataIsolateProvider;
        this.applicationName = applicationName;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The parent's startup step runs before this node subscribes to the stream.
        super.run(args);
        this.initConsumer();
    }

    @Override
    protected void sendMessage(String channel, String messageId, long tenantId, String payload) {
        // 组装消息内容
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        // Six entries are stored; a capacity of 8 with the default load factor holds them without
        // a resize.
        Map<String, String> message = new HashMap<>(8);
        message.put(MSG_TENANT_CODE, tenant == null ? "" : tenant.getTenantCode());
        // The primitive long is always written as decimal text, e.g. 1024 becomes "1024", so
        // records from this method never carry a blank tenant id.
        message.put(MSG_TENANT_ID, "" + tenantId);
        message.put(MSG_MESSAGE_ID, messageId);
        message.put(MSG_CHANNEL, channel);
        message.put(MSG_PAYLOAD, payload);
        // 消息带上当前的跟踪号；没有时生成的跟踪号只随本次消息传递，不留在发送方线程中
        String traceId = MDC.get(MDC_TRACE_ID);
        // When the sending thread has no trace id, one is put into MDC only to read it back, then
        // removed, so the caller's MDC is left as it was.
        if (CharSequenceUtil.isBlank(traceId)) {
            traceId = super.putTraceId();
            super.clearTraceId();
        }
        message.put(MSG_TRACEID, traceId);

        // The append runs inside redisWrapper.apply; the lambda returns null because no result is
        // needed by the caller.
        redisWrapper.apply(() -> {
            MapRecord<String, String, String> record = StreamRecords.newRecord()
                    .in(STREAM_KEY)
                    .ofMap(message);
            // 添加消息到流中
            RecordId recordId = redisUtils.getRedisTemplate()
                    .opsForStream()
                    .add(record);
            // recordId is the id Redis assigned to the entry, logged beside the application
            // message id so the two can be matched.
            logger.info("sent RedisStream result：{}，{}", messageId, recordId);
            return null;
        }, null);
    }

    private void initConsumer() {
        // Only an explicit false disables consumption; a null setting leaves the consumer running.
        if (Boolean.FALSE.equals(properties.getAllowConsume())) {
            logger.error("MQ 消费能力已关闭");
            return;
        }

        // Nodes using the same group name share the stream's records between them; without a
        // configured group each application name forms its own group, so different applications
        // each receive every record.
        String groupName = CharSequenceUtil.blankToDefault(properties.getConsumerGroup(), applicationName);
        // Application name plus server IP makes each node a distinct member of its group.
        String consumerName = applicationName + ":" + CloudtAppHolder.getServerIp();
        Consumer consumer = redisUtils.createStreamConsumer(STREAM_KEY, groupName, consumerName);

        // lastConsumed reads from the group's last delivered position, so only records not yet
        // delivered to this group arrive here.
        StreamOffset<String> stream = StreamOffset.create(redisUtils.getKeyGenerator().computeKey(STREAM_KEY), ReadOffset.lastConsumed());
        logger.info("MQ Redis Stream Consumer：{}, {}", stream, consumer);

        redisUtils.getStreamMessageListenerContainer()
                .receive(consumer, stream, record -> {
                    // Records that are not a MapRecord are skipped entirely, with no consumption
                    // and no acknowledgement.
                    if (record instanceof MapRecord) {
                        Map<String, String> msg = ((MapRecord<String, String, String>) record).getValue();

                        String tenantCode = msg.get(MSG_TENANT_CODE);
                        String tenantIdStr = msg.get(MSG_TENANT_ID);
                        // A blank tenant id field becomes null so that the tenant code can be used
                        // instead.
                        Long tenantId = CharSequenceUtil.isBlank(tenantIdStr) ? null : Long.parseLong(tenantIdStr);
                        String channel = msg.get(MSG_CHANNEL);
                        String messageId = msg.get(MSG_MESSAGE_ID);
                        String payload = msg.get(MSG_PAYLOAD);
                        String traceId = msg.get(MSG_TRACEID);

                        // 放置 TRACEID
                        super.putTraceId(traceId);
                        // The record's trace id was set just before this line, so this log and
                        // every log during consumption carry the sender's trace id.
                        logger.info("start Redis Stream Message：{}, {}, {}, {}",
                                channel, messageId, tenantCode, payload);
                        // The execution context is created inside try so finally always clears it;
                        // when neither an id nor a code yields a tenant, consumeMessage receives
                        // TenantConstant.DEFAULT_TENANT_ID.
                        try {
                            // 创建执行上下文
                            ExecutorContextHolder.create(ExecutorContextHolder.Source.REDIS_STREAM, null, true);

                            // 如租户 ID 未传递情况下，则通过租户编码获取租户后设置租户ID
                            if (tenantId == null && CharSequenceUtil.isNotBlank(tenantCode)) {
                                // The code is looked up only when no id came with the record; an
                                // unknown code fails the assertion, which the catch below logs.
                                SysTenantDTO tenant = tenantClientProvider.getTenantByCode(tenantCode);
                                Assert.notNull(tenant, "租户不存在" + tenantCode);
                                tenantId = tenant.getId();
                            }

                            // 开始消费消息
                            super.consumeMessage(channel, messageId, ObjUtil.defaultIfNull(tenantId, TenantConstant.DEFAULT_TENANT_ID), payload);
                        } catch (Exception e) {
                            // Failures are only logged; finally still acknowledges the record, so
                            // a failed message is not delivered to the group again.
                            logger.error("消费MQ消息异常：{}, {}", messageId, payload, e);
                        } finally {
                            // 消息确认，告知 REDIS STREAM
                            redisUtils.getRedisTemplate().opsForStream().acknowledge(groupName, record);
                            // 清理执行上下文
                            ExecutorContextHolder.clear();
                            // Cleanup runs per record because listener threads are reused; the
                            // trace id is removed last so this debug line still carries it.
                            logger.debug("finish Redis Stream Message：{}", messageId);
                            // 清理 traceId
                            super.clearTraceId();
                        }
                    }
                });
    }
}
