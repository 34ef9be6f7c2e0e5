/*
 * Base message-queue provider that sends messages out through a subclass and hands incoming ones
 * to registered listeners. On send, publishMessage checks its arguments, turns the payload into
 * JSON and takes the tenant from the session, or the default tenant when there is none, before
 * calling the subclass's sendMessage. On receive, the subclass calls consumeMessage, which finds
 * the listeners for the channel in a map built once from Spring MessageQueueListener beans. It
 * sets the tenant context, rebuilds the payload into each listener's declared message type,
 * invokes onConsume, and reports the outcome and timing to every MessageQueueStorage. The listener
 * map is built at startup by run unless lazy init is configured, and otherwise on first use.
 */
package com.dradanex.boot.mq.config.support.queue;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.mq.MessageQueueListener;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.util.ArrayUtil;
import com.dradanex.boot.util.ClassUtil;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public abstract class AbstractMqProvider extends AbstractLogTraceHandler implements MqProvider, ApplicationRunner {

    private static final Logger logger = CloudtBootLoggerFactory.MQ.getLogger(AbstractMqProvider.class);

    /**
     * yaml properties
     */
    private final CloudtMqProperties properties;

    /**
     * 队列存储
     */
    private final List<MessageQueueStorage> queueStorageList;

    /**
     * 租户Provider
     */
    private final TenantClientProvider tenantClientProvider;

    /**
     * 消息频道监听Map
     */
    private Map<String, List<MessageQueueListenerWrapper>> listenerMap;

    /**
     * traceIdPrefix goes only to the trace-handling base class, which subclasses use to put and
     * clear trace IDs around send and consume.
     */
    public AbstractMqProvider(CloudtMqProperties properties,
                              List<MessageQueueStorage> queueStorageList,
                              TenantClientProvider tenantClientProvider,
                              String traceIdPrefix) {
        super(traceIdPrefix);
        this.properties = properties;
        this.queueStorageList = queueStorageList;
        this.tenantClientProvider = tenantClientProvider;
    }

    /**
     * Transport hook called by publishMessage: channel and messageId are already checked
     * non-blank, tenantId is already resolved, and payload is already JSON.
     */
    protected abstract void sendMessage(String channel, String messageId, long tenantId, String payload);

    /**
     * 消费消息
     *
     * @param channel   消息频道
     * @param messageId 消息ID
     * @param tenantId  租户ID
     * @param payload   消息内容
     */
    protected void consumeMessage(String channel, String messageId, long tenantId, String payload) {
        // Boolean.FALSE.equals means an unset (null) allowConsume still lets messages through;
        // only an explicit false disables consumption.
        if (Boolean.FALSE.equals(properties.getAllowConsume())) {
            logger.info("MQ消费已禁用");
            return;
        }
        if (CharSequenceUtil.isBlank(channel)) {
            logger.info("消息的channel，忽略消息");
            return;
        }
        if (CharSequenceUtil.isBlank(payload)) {
            logger.error("消息体为空，忽略消息");
            return;
        }
        // 根据channel找到监听器
        List<MessageQueueListenerWrapper> listeners = getListenerMap().get(channel);
        // An unknown channel, or one with no listeners, drops the message without any call to
        // updateConsumeResult, so storages never see it.
        if (CollUtil.isEmpty(listeners)) {
            logger.info("No suitable channel was found, so it was discarded: {}, {}", channel, messageId);
            return;
        }

        logger.info("received MQ：messageId-{}, tenantId-{}, channel-{}, payload-{}", messageId, tenantId, channel, payload);
        Throwable exp = null;
        long start = System.currentTimeMillis();
        // If no tenant is found the listeners still run, just without a tenant context; the
        // finally block clears the context in both cases.
        SysTenantDTO tenant = tenantClientProvider.getTenant(tenantId);
        if (tenant != null) {
            TenantContextHolder.setCurrentTenant(tenant);
        }
        try {
            // Each listener deserializes the payload on its own because listeners on one channel
            // may declare different message types. A failure in one listener is caught so the
            // others still run.
            for (MessageQueueListenerWrapper listener : listeners) {
                logger.info("{}开始消费消息：{}", listener.getClass().getName(), messageId);
                try {
                    // msg序列化为对象
                    Serializable msg = (Serializable) deserializationMessage(payload, listener.getMessageType());
                    // 消费消息
                    //noinspection unchecked
                    ((MessageQueueListener<Serializable>) listener.getMessageQueueListener()).onConsume(channel, msg);
                } catch (Throwable e) {
                    // 只有一个异常
                    logger.error("消费者{}消费消息{}异常：", ClassUtil.getTargetClass(listener).getName(), payload, e);
                    // Only the last failure is kept: if two listeners throw, only the second
                    // exception reaches the stored consume result.
                    exp = e;
                }
            }
        } finally {
            TenantContextHolder.clearCurrentTenant();
        }
        // The measured time covers the tenant lookup plus every listener's deserialization and
        // onConsume.
        long costTime = System.currentTimeMillis() - start;

        // 更新消费结果
        updateConsumeResult(messageId, costTime, exp);
    }

    @Override
    public String generateMessageId() {
        // The ID is the UUID in its 32-character form without dashes, then a colon, then 6 random
        // characters.
        return UUID.fastUUID().toString(true) + ":" + RandomUtil.randomString(6);
    }

    @Override
    public <T extends Serializable> String serializeMessage(T payload) {
        return JSONUtil.toJsonString(payload, true, () -> "消息序列化异常");
    }

    @Override
    public <T extends Serializable> void publishMessage(String channel, String messageId, T payload) {
        // Hutool's Assert throws IllegalArgumentException here, before any serialization or tenant
        // lookup.
        Assert.notBlank(channel, "消息渠道为空");
        Assert.notBlank(messageId, "消息ID为空");
        Assert.notNull(payload, "发布消息为空");

        String payloadStr = serializeMessage(payload);
        SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
        // With no session tenant the message is tagged with TenantConstant.DEFAULT_TENANT_ID, so
        // the receiving side always gets a tenant ID.
        Long tenantId = (tenant == null ? TenantConstant.DEFAULT_TENANT_ID : tenant.getId());

        logger.info("send MQ：messageId-{}, tenantId-{}", messageId, tenantId);
        sendMessage(channel, messageId, tenantId, payloadStr);
    }

    @Override
    public List<MessageQueueListener<? extends Serializable>> getListeners(String channel) {
        Assert.notBlank(channel, "消息渠道为空");
        Map<String, List<MessageQueueListenerWrapper>> listenersAll = getListenerMap();
        if (listenersAll.isEmpty()) {
            return Collections.emptyList();
        }
        List<MessageQueueListenerWrapper> channelListeners = listenersAll.get(channel);
        if (CollUtil.isEmpty(channelListeners)) {
            return Collections.emptyList();
        }

        // A listener registered for several channels appears in the list of each of those
        // channels.
        return channelListeners.stream()
                .map(MessageQueueListenerWrapper::getMessageQueueListener)
                .collect(Collectors.toList());
    }

    @Override
    public List<Map<String, List<String>>> getAllListeners() {
        Map<String, List<MessageQueueListenerWrapper>> listenersAll = getListenerMap();
        if (listenersAll.isEmpty()) {
            return Collections.emptyList();
        }

        // Each channel becomes its own one-entry immutable map. For example, channel "order" with
        // two listeners gives [{"order": [classA, classB]}], using target class names rather than
        // proxy classes.
        return listenersAll.entrySet().stream()
                .map(entry -> {
                    String channel = entry.getKey();
                    List<MessageQueueListenerWrapper> listeners = entry.getValue();

                    return Map.of(
                            channel,
                            listeners.stream()
                                    .map(MessageQueueListenerWrapper::getMessageQueueListener)
                                    .map(t -> ClassUtil.getTargetClass(t).getName())
                                    .collect(Collectors.toList())
                    );
                })
                .collect(Collectors.toList());
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // With lazy init the map is first built by consumeMessage, getListeners or getAllListeners
        // instead of at startup.
        if (properties.getInitListenerLazy()) {
            return;
        }
        Map<String, List<MessageQueueListenerWrapper>> listenerMap = getListenerMap();
        logger.info("MQ Listener：{}", String.join(",", listenerMap.keySet()));
    }

    private Map<String, List<MessageQueueListenerWrapper>> getListenerMap() {
        // Built once only: if no listener beans existed at that moment, the cached empty map is
        // never rebuilt.
        if (listenerMap == null) {
            listenerMap = initMessageQueueListener(SpringContextHolder.getObjectProvider(MessageQueueListener.class).stream().collect(Collectors.toList()));
        }
        return listenerMap;
    }

    /**
     * 更新消费结果
     *
     * @param messageId 消息ID
     * @param costTime  消费耗时
     * @param exp       异常
     */
    private void updateConsumeResult(String messageId, long costTime, Throwable exp) {
        // With no storages configured, consume results are not recorded at all.
        if (CollUtil.isEmpty(queueStorageList)) {
            return;
        }
        if (CharSequenceUtil.isBlank(messageId)) {
            logger.warn("消息ID为空，忽略更新消费结果");
            return;
        }
        boolean success = exp == null;
        try {
            // The full stack trace is stored as text, and null is stored on success.
            String expMsg = exp == null ? null : ExceptionsUtil.stackTraceAllToString(exp);
            for (MessageQueueStorage storage : queueStorageList) {
                storage.updateConsumeResult(messageId, success, expMsg, costTime);
            }
        } catch (Exception e) {
            logger.error("更新消费结果异常：{}", messageId, e);
        }
    }

    /**
     * 消息反序列化
     *
     * @param message 消息内容
     * @param clazz   目标类型
     * @return 消息对象
     */
    private <T> T deserializationMessage(String message, Class<T> clazz) {
        return JSONUtil.json2Obj(message, clazz, true, () -> "消息反序列化异常");
    }

    /**
     * 初始化消息监听
     *
     * @param listenerList 监听器
     */
    private Map<String, List<MessageQueueListenerWrapper>> initMessageQueueListener(List<MessageQueueListener> listenerList) {
        // Returns an empty map rather than null, so getListenerMap does not try to build it again.
        if (CollUtil.isEmpty(listenerList)) {
            return Collections.emptyMap();
        }
        Map<String, List<MessageQueueListenerWrapper>> initListenerMap = new HashMap<>();
        for (MessageQueueListener<?> listener : listenerList) {
            // A listener that declares no channels fails map building with
            // IllegalArgumentException; at startup that aborts the run.
            Assert.notEmpty(listener.channels(), listener.getClass().getName() + "中渠道未配置");
            for (String channel : listener.channels()) {
                // A new wrapper is made for each channel, so a listener's message type is resolved
                // once per channel. A channel listed twice by one listener registers that listener
                // twice.
                initListenerMap.computeIfAbsent(channel, c -> new ArrayList<>(8))
                        .add(new MessageQueueListenerWrapper(listener));
            }
        }
        return initListenerMap;
    }

    /**
     * MessageQueueListener包装
     */
    static class MessageQueueListenerWrapper {
        private final MessageQueueListener<?> messageQueueListener;
        private Class<?> messageType;

        /**
         * The message type is resolved in the constructor, so a listener with an unsupported type
         * fails while the map is being built, not when a message arrives.
         */
        public MessageQueueListenerWrapper(MessageQueueListener<?> messageQueueListener) {
            this.messageQueueListener = messageQueueListener;
            init();
        }

        public MessageQueueListener<? extends Serializable> getMessageQueueListener() {
            return messageQueueListener;
        }

        public Class<?> getMessageType() {
            return messageType;
        }

        /**
         * 初始化：消息类型
         */
        private void init() {
            messageType = obtainMessageType();
        }

        /**
         * 获取消息类型
         *
         * @return 消息类型
         */
        private Class<?> obtainMessageType() {
            // Takes the first generic argument of MessageQueueListener as implemented by this
            // listener. For example, MessageQueueListener<OrderMsg> yields OrderMsg, while a
            // parameterized argument such as List<OrderMsg> is not a Class and throws.
            Type[] typeArguments = ClassUtil.getTypeArguments(messageQueueListener, MessageQueueListener.class);
            if (ArrayUtil.isNotEmpty(typeArguments)) {
                Type temp = typeArguments[0];
                if (temp instanceof Class<?>) {
                    return (Class<?>) temp;
                }
                throw new IllegalStateException(messageQueueListener.getClass().getName() + "的消息类型不支持");
            }
            throw new IllegalStateException(messageQueueListener.getClass().getName() + "的消息类型为空或不支持");
        }
    }
}
