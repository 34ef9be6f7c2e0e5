package com.dradanex.boot.mq.config;

import com.dradanex.boot.mq.common.QueueType;
import com.dradanex.boot.mq.config.support.storage.MqStorageTypeEnum;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 消息队列配置
 */
@ConfigurationProperties(prefix = "elitesland.mq")
public class CloudtMqProperties {

    /**
     * 是否启用消息队列
     */
    private Boolean enabled = true;

    /**
     * 消息队列的实现方式
     */
    private QueueType queueType = QueueType.MESSAGE_CHANNEL;

    /**
     * 消息的存储方式，未设置时不存储
     */
    private MqStorageTypeEnum storageType;

    /**
     * 是否允许消费消息
     */
    private Boolean allowConsume = true;

    /**
     * 是否允许发送重复的消息
     */
    private Boolean allowDuplicate = false;

    /**
     * 判断消息重复的时间间隔
     */
    private Duration duplicateInterval = Duration.ofSeconds(10);

    /**
     * 是否存储消息的发送、消费记录
     */
    private Boolean allowStorage = true;

    /**
     * 是否在首次使用时才加载消息监听器
     */
    private Boolean initListenerLazy = false;

    /**
     * 禁止发送消息的应用，*表示全部
     */
    private Set<String> disabledApps;

    /**
     * topic前缀
     */
    private String topicPrefix;

    /**
     * 默认topic，默认cloudt_message_delegate_channel
     */
    private String topicDefault;

    /**
     * 消费组，默认为 topic前缀 + cloudt_message_consumer_ + 应用名称
     */
    private String consumerGroup;

    /**
     * 消息渠道与topic的映射
     */
    private List<TopicMapping> topicMappings;

    /**
     * 线程池的线程名称前缀
     */
    private String threadPrefix = "cloudt-mq-";

    /**
     * 线程池的核心线程数
     */
    private Integer threadCoreSize;

    /**
     * 线程池的最大线程数
     */
    private Integer threadMaxSize;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public QueueType getQueueType() {
        return queueType;
    }

    public void setQueueType(QueueType queueType) {
        this.queueType = queueType;
    }

    public MqStorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(MqStorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public Boolean getAllowConsume() {
        return allowConsume;
    }

    public void setAllowConsume(Boolean allowConsume) {
        this.allowConsume = allowConsume;
    }

    public Boolean getAllowDuplicate() {
        return allowDuplicate;
    }

    public void setAllowDuplicate(Boolean allowDuplicate) {
        this.allowDuplicate = allowDuplicate;
    }

    public Duration getDuplicateInterval() {
        return duplicateInterval;
    }

    public void setDuplicateInterval(Duration duplicateInterval) {
        this.duplicateInterval = duplicateInterval;
    }

    public Boolean getAllowStorage() {
        return allowStorage;
    }

    public void setAllowStorage(Boolean allowStorage) {
        this.allowStorage = allowStorage;
    }

    public Boolean getInitListenerLazy() {
        return initListenerLazy;
    }

    public void setInitListenerLazy(Boolean initListenerLazy) {
        this.initListenerLazy = initListenerLazy;
    }

    public Set<String> getDisabledApps() {
        return disabledApps;
    }

    public void setDisabledApps(Set<String> disabledApps) {
        this.disabledApps = disabledApps;
    }

    public String getTopicPrefix() {
        return topicPrefix;
    }

    public void setTopicPrefix(String topicPrefix) {
        this.topicPrefix = topicPrefix;
    }

    public String getTopicDefault() {
        return topicDefault;
    }

    public void setTopicDefault(String topicDefault) {
        this.topicDefault = topicDefault;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public List<TopicMapping> getTopicMappings() {
        return topicMappings;
    }

    public void setTopicMappings(List<TopicMapping> topicMappings) {
        this.topicMappings = topicMappings;
    }

    public String getThreadPrefix() {
        return threadPrefix;
    }

    public void setThreadPrefix(String threadPrefix) {
        this.threadPrefix = threadPrefix;
    }

    public Integer getThreadCoreSize() {
        return threadCoreSize;
    }

    public void setThreadCoreSize(Integer threadCoreSize) {
        this.threadCoreSize = threadCoreSize;
    }

    public Integer getThreadMaxSize() {
        return threadMaxSize;
    }

    public void setThreadMaxSize(Integer threadMaxSize) {
        this.threadMaxSize = threadMaxSize;
    }

    /**
     * 消息渠道与topic的映射
     */
    public static class TopicMapping {

        /**
         * topic（不含前缀）
         */
        private String topic;

        /**
         * 发往该topic的消息渠道
         */
        private Collection<String> channels;

        /**
         * 消费组，默认为 topic前缀 + topic + cloudt_message_consumer_ + 应用名称
         */
        private String consumerGroup;

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public Collection<String> getChannels() {
            return channels;
        }

        public void setChannels(Collection<String> channels) {
            this.channels = channels;
        }

        public String getConsumerGroup() {
            return consumerGroup;
        }

        public void setConsumerGroup(String consumerGroup) {
            this.consumerGroup = consumerGroup;
        }
    }
}
