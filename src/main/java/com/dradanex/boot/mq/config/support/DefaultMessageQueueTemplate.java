/*
 * Implements MessageQueueTemplate on top of an MqProvider: send calls deliver to the channel's
 * local listeners when there are any, on the caller's thread or on an owned pool, and otherwise
 * hand the message to the provider, while publish calls always go to the provider. Each path
 * checks the global enabled flag, the per-app disabled set and a duplicate filter in that order,
 * then writes a record to the configured storages and afterwards updates it with the outcome. The
 * storage and duplicate-strategy lists arrive through setters after construction and start out
 * empty.
 */
package com.dradanex.boot.mq.config.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.digest.MD5;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mq.MessageQueueListener;
import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.boot.mq.common.BaseMessage;
import com.dradanex.boot.mq.common.MessageDuplicateStrategy;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.model.StoreMessageDTO;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.mq.config.support.queue.MqProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * 描述：消息队列操作实现类<br>
 */
public class DefaultMessageQueueTemplate implements MessageQueueTemplate {

    private final static Logger logger = CloudtBootLoggerFactory.MQ.getLogger(DefaultMessageQueueTemplate.class);

    private final MqProvider mqProvider;
    private final ThreadPoolExecutor taskExecutor;
    private final CloudtMqProperties mqProperties;
    private final RedisUtils redisUtils;

    private List<MessageQueueStorage> queueStorageList = Collections.emptyList();
    private List<MessageDuplicateStrategy> duplicateStrategyList = Collections.emptyList();

    public DefaultMessageQueueTemplate(MqProvider mqProvider, CloudtMqProperties mqProperties, RedisUtils redisUtils) {
        this.mqProvider = mqProvider;
        // Pool built per instance from the thread prefix, core and max size properties; it runs
        // asynchronous local consumption and asynchronous result updates.
        this.taskExecutor = ThreadPoolHolder.createThreadPool(mqProperties.getThreadPrefix(),
                mqProperties.getThreadCoreSize(), mqProperties.getThreadMaxSize());
        this.mqProperties = mqProperties;
        this.redisUtils = redisUtils;
    }

    @Override
    public <T extends Serializable> void sendMessage(String channel, T payload) {
        // With a null appCode the message can never be blocked by the disabled-app set, since
        // blank codes are always allowed.
        sendMessage(null, channel, payload);
    }

    @Override
    public <T extends Serializable> void sendMessage(String appCode, String channel, T payload) {
        sendMessage(appCode, channel, payload, false);
    }

    @Override
    public <T extends Serializable> void sendMessageSync(String appCode, String channel, T payload) {
        sendMessage(appCode, channel, payload, true);
    }

    @Override
    public <T extends Serializable> void publishMessage(String channel, T payload) {
        publishMessage(null, channel, payload);
    }

    @Override
    public <T extends Serializable> void publishMessage(String appCode, String channel, T payload) {
        publishMessage(appCode, channel, payload, false);
    }

    @Override
    public <T extends Serializable> void publishMessageSync(String appCode, String channel, T payload) {
        publishMessage(appCode, channel, payload, true);
    }

    public void setQueueStorageList(List<MessageQueueStorage> queueStorageList) {
        // Null becomes an empty list, so later loops and isEmpty checks need no null guard; an
        // empty storage list turns recording off.
        this.queueStorageList = ObjectUtil.defaultIfNull(queueStorageList, Collections.emptyList());
    }

    public void setDuplicateStrategyList(List<MessageDuplicateStrategy> duplicateStrategyList) {
        this.duplicateStrategyList = ObjectUtil.defaultIfNull(duplicateStrategyList, Collections.emptyList());
    }

    /**
     * 在指定消息通道上发送消息，如果当前程序是消费者，会优先在本地执行
     *
     * @param appCode 应用编码
     * @param channel 发送消息的通道
     * @param payload 发送的消息
     * @param sync 是否本地同步执行
     */
    private <T extends Serializable> void sendMessage(String appCode, String channel, T payload, boolean sync) {
        // 参数验证
        Assert.notBlank(channel, "消息渠道为空");
        Assert.notNull(payload, "消息体为空");

        // Only an explicit FALSE stops here, and unlike a disabled app nothing is recorded and no
        // message id is generated.
        if (Boolean.FALSE.equals(mqProperties.getEnabled())) {
            logger.error("MQ已禁用");
            return;
        }

        // 发送时间
        LocalDateTime startTime = LocalDateTime.now();
        // 消息的唯一编码
        String messageId = mqProvider.generateMessageId();

        // 判断是否已禁用该应用消息发送
        if (isDisabledApp(appCode)) {
            logger.error("{}的消息发送已禁用", appCode);
            // Recorded with local true, not successful and not retryable; the duplicate check is
            // never reached.
            storageRecord(appCode, channel, messageId, payload, startTime, true, false, false, "已禁用该应用发送");
            return ;
        }

        // 获取本地消费者，判断是否本地消费
        List<MessageQueueListener<? extends Serializable>> listeners = mqProvider.getListeners(channel);

        // No local consumer: the message goes to the provider just as publishMessage would, marked
        // non-local.
        if (listeners.isEmpty()) {
            executeSend(() -> mqProvider.publishMessage(channel, messageId, payload),
                    appCode, channel, messageId, payload, false, startTime, sync);
            return;
        }

        logger.info("本地消息：{}, 消费者：{}", channel, listeners.size());
        // 本地消息
        Runnable runnable = () -> {
            // Listeners run one after another; an exception from one is logged and the rest still
            // run, so this runnable does not throw and local delivery is recorded as successful.
            for (MessageQueueListener listener : listeners) {
                try {
                    listener.onConsume(channel, payload);
                } catch(Throwable e) {
                    logger.error("{}消费消息异常：", listener.getClass().getName(), e);
                }
            }
        };

        // In sync mode the listeners run on the caller's thread inside executeSend, so costTime
        // covers their work.
        if (sync) {
            executeSend(runnable, appCode, channel, messageId, payload, true, startTime, true);
        } else {
            // Here only the hand-off to taskExecutor is timed, so costTime measures submission and
            // only an exception from execute itself marks the record failed.
            executeSend(() -> taskExecutor.execute(runnable),
                    appCode, channel, messageId, payload, true, startTime, false);
        }
    }

    /**
     * 在指定消息通道上发布消息，该消息会被所有该消息通道的消费者同时消费
     *
     * @param appCode 应用编码
     * @param channel 发送消息的通道
     * @param payload 发送的消息
     * @param sync 是否同步执行
     */
    private <T extends Serializable> void publishMessage(String appCode, String channel, T payload, boolean sync) {
        // 参数验证
        Assert.notBlank(channel, "消息渠道为空");
        Assert.notNull(payload, "消息体为空");

        if (Boolean.FALSE.equals(mqProperties.getEnabled())) {
            logger.error("MQ is disabled");
            return;
        }

        // 发送时间
        LocalDateTime startTime = LocalDateTime.now();
        // 消息的唯一编码
        String messageId = mqProvider.generateMessageId();

        // 判断是否已禁用该应用消息发送
        if (isDisabledApp(appCode)) {
            logger.info("{}的消息发送已禁用", appCode);
            storageRecord(appCode, channel, messageId, payload, startTime, false, false, false, "已禁用该应用发送");
            return ;
        }

        // Local listeners are not consulted; reaching every subscriber is left to the provider.
        executeSend(() -> mqProvider.publishMessage(channel, messageId, payload),
                appCode, channel, messageId, payload, false, startTime, sync);
    }

    /**
     * 判断消息是否禁用发送，该方法不控制禁用接收消息
     */
    private boolean isDisabledApp(String appCode) {
        // Blank codes are never disabled, even when the set holds the wildcard; for example a set
        // of "*" blocks codes a and b, while a set of just a blocks a and lets b through.
        if (CharSequenceUtil.isBlank(appCode)) {
            return false;
        }
        // 获取排除的服务配置，如果没有配置，意味着全部允许不排除
        Set<String> apps = mqProperties.getDisabledApps();
        if (CollUtil.isEmpty(apps)) {
            return false;
        }
        return apps.contains("*") || apps.contains(appCode);
    }

    /**
     * 执行消息发送操作，重复的消息不发送
     */
    private void executeSend(Runnable sendThread, String appCode, String channel, String messageId,
                                 Serializable payload, boolean local, LocalDateTime startTime, boolean sync) {
        // 当前发送是否可以省略发送执行
        if (isDuplicate(appCode, channel, payload)) {
            // 记录已重复的消息
            storageRecord(appCode, channel, messageId, payload, startTime, local, false, false, "消息已重复");
            // Duplicates get a record that is not successful and not retryable, and nothing is
            // delivered.
            return ;
        }

        // 执行真实发送操作
        Supplier<Void> sender = () -> {
            // 发送前先记录
            storageRecord(appCode, channel, messageId, payload, startTime, local, true, true, null);

            // The record is first written as successful and retryable; exp lets the finally block
            // report the failure while the original exception still reaches the caller.
            Throwable exp = null;
            long start = System.currentTimeMillis();
            try {
                sendThread.run();
            } catch (Throwable e) {
                exp = e;
                throw e;
            } finally {
                // Runs whether or not sendThread threw; with sync true the update finishes before
                // this method returns, otherwise it is queued on taskExecutor.
                updateSendResult(messageId, local, exp, System.currentTimeMillis() - start, sync);
            }
            return null;
        };
        sender.get();
    }

    /**
     * 判断消息是否已存在重复的消息
     */
    private boolean isDuplicate(String appCode, String channel, Serializable payload) {
        // TRUE skips every check; null or FALSE keeps them.
        if (Boolean.TRUE.equals(mqProperties.getAllowDuplicate())) {
            return false;
        }

        // Configured strategies replace the Redis check entirely: the first one reporting a
        // duplicate wins, and if none does the message passes without touching Redis.
        if (!duplicateStrategyList.isEmpty()) {
            for (MessageDuplicateStrategy messageDuplicateStrategy : duplicateStrategyList) {
                if (messageDuplicateStrategy.isDuplicate(appCode, channel, payload)) {
                    logger.info("自定义消息判重策略判断已重复：{}，{}", appCode, channel);
                    return true;
                }
            }

            return false;
        }

        String digest = null;
        try {
            // Key is the MD5 hex of appCode&channel&serialized payload, with a null appCode joined
            // as the text null; a serialization failure aborts the send before any record is
            // written.
            String txt = appCode + "&" + channel + "&" + mqProvider.serializeMessage(payload);
            digest = MD5.create().digestHex(txt, StandardCharsets.UTF_8);
        } catch(Exception e) {
            throw new IllegalStateException("判断消息是否重复异常", e);
        }

        Object obj = redisUtils.get(digest);

        if (obj != null) {
            logger.info("消息已重复：{}，{}", appCode, channel);
            return true;
        }

        // The marker lives for the duplicate interval in seconds and is set before delivery, so
        // with a 60-second interval an identical message 30 seconds later is dropped, one 70
        // seconds later goes through, and a failed send still blocks repeats.
        redisUtils.set(digest, "true", mqProperties.getDuplicateInterval().toSeconds(), TimeUnit.SECONDS);

        return false;
    }

    /**
     * 记录消息发送结果
     */
    private String storageRecord(String appCode, String channel, String messageId, Serializable payload,
                               LocalDateTime sendTime, boolean local, boolean success, boolean retry, String failReason) {
        // Only an explicit FALSE disables recording; null is returned when no record is made,
        // otherwise the messageId.
        if (Boolean.FALSE.equals(mqProperties.getAllowStorage())) {
            return null;
        }

        if (queueStorageList.isEmpty()) {
            return null;
        }

        LocalDateTime endTime = LocalDateTime.now();

        StoreMessageDTO messageDTO = new StoreMessageDTO();
        messageDTO.setMessageId(messageId);
        messageDTO.setAppCode(appCode);
        messageDTO.setChannel(channel);
        messageDTO.setMessageContent(mqProvider.serializeMessage(payload));

        // The business key is filled only for BaseMessage payloads and stays unset for others.
        if (payload instanceof BaseMessage) {
            messageDTO.setBusinessKey(((BaseMessage) payload).getBusinessKey());
        }

        messageDTO.setSendTime(sendTime);
        messageDTO.setFinishTime(endTime);
        messageDTO.setLocal(local);
        messageDTO.setSuccess(success);
        messageDTO.setFailReason(failReason);
        messageDTO.setRetryable(retry);

        // Every storage gets the same DTO; a failing storage is logged and neither stops the
        // others nor the send.
        for (MessageQueueStorage messageQueueStorage : queueStorageList) {
            try {
                messageQueueStorage.saveMessage(messageDTO);
            } catch(Throwable e) {
                logger.error("持久化消息发送记录异常：", e);
            }
        }

        return messageId;
    }

    /**
     * 更新消息发送结果
     */
    public void updateSendResult(String messageId, boolean local, Throwable e, Long costTime, boolean sync) {
        // A blank id makes this a no-op.
        if (CharSequenceUtil.isBlank(messageId)) {
            return;
        }

        // The failure reason is the exception message, which may itself be null.
        String failReason = e == null ? null : e.getMessage();
        Runnable task = () -> {
            // Local deliveries update the consume result with the elapsed time, null counted as 0;
            // provider sends update the send result without timing.
            if (local) {
                for (MessageQueueStorage messageQueueStorage : queueStorageList) {
                    try {
                        messageQueueStorage.updateConsumeResult(messageId, e == null, failReason, ObjectUtil.defaultIfNull(costTime, 0L));
                    } catch(Throwable t) {
                        logger.error("更新消费结果异常：", t);
                    }
                }

                return;
            }
            for (MessageQueueStorage messageQueueStorage : queueStorageList) {
                try {
                    messageQueueStorage.updateSendResult(messageId, e == null, failReason);
                } catch(Throwable t) {
                    logger.error("更新发送结果异常：", t);
                }
            }
        };

        // Sync runs the update inline and logs any failure; async submits it to taskExecutor and
        // logs failures in whenComplete, so task failures are not rethrown.
        if (sync) {
            try {
                task.run();
            } catch(Exception ex) {
                logger.error("更新消息结果异常：{}", messageId, ex);
            }
        } else {
            CompletableFuture.runAsync(task, taskExecutor).whenComplete((res, exp) -> {
                if (exp != null) {
                    logger.error("更新消息结果异常：{}", messageId, exp);
                }
            });
        }


    }
}
