package com.dradanex.boot.redis;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Redis配置
 */
@ConfigurationProperties(prefix = CloudtRedisProperties.CONFIG_PREFIX)
public class CloudtRedisProperties {

    public static final String CONFIG_PREFIX = "elitesland.redis";

    /**
     * 所有key的前缀
     */
    private String prefix;

    /**
     * Redis Stream 消费配置
     */
    private Stream stream = new Stream();

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public static class Stream {
        /**
         * 消费线程名称前缀
         */
        private String threadPrefix = "cloudt-redis-stream-";

        /**
         * 消费线程核心数
         */
        private Integer threadCoreSize = 1;

        /**
         * 消费线程最大数
         */
        private Integer threadMaxSize = 4;

        /**
         * 拉取消息的超时时间
         */
        private Duration poolTimeOut = Duration.ofSeconds(2);

        /**
         * 每次拉取的消息数
         */
        private int batchSize = 10;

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

        public Duration getPoolTimeOut() {
            return poolTimeOut;
        }

        public void setPoolTimeOut(Duration poolTimeOut) {
            this.poolTimeOut = poolTimeOut;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }
    }
}
