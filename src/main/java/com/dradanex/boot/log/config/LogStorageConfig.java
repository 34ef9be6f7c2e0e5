/*
 * Picks the LogStorable bean that persists log records from
 * elitesland.log.repository.storage-type. The value "log" selects the print storage. "database"
 * and "elasticsearch" are handled by the nested configurations pulled in through @Import. An
 * EmptyStorage fallback is created only when no other LogStorable bean exists. The Elasticsearch
 * variant builds its own client from the configured URIs and the application's Jackson builder.
 */
package com.dradanex.boot.log.config;

import cn.hutool.core.text.CharSequenceUtil;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.LogStorable;
import com.dradanex.boot.log.provider.storage.DatabaseStorage;
import com.dradanex.boot.log.provider.storage.ElasticsearchStorage;
import com.dradanex.boot.log.provider.storage.EmptyStorage;
import com.dradanex.boot.log.provider.storage.LogPrintStorage;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 日志存储配置
 */
@Import(value = {LogStorageConfig.ElasticsearchStorageConfig.class, LogStorageConfig.DatabaseStorageConfig.class})
public class LogStorageConfig {
    private static final Logger logger = CloudtBootLoggerFactory.LOG.getLogger(AccessLogConfig.class);
    private final LogProperties logProperties;


    public LogStorageConfig(LogProperties logProperties) {
        this.logProperties = logProperties;
    }

    // Active only when storage-type is exactly "log".
    @ConditionalOnProperty(prefix = "elitesland.log.repository", name = "storage-type", havingValue = "log")
    @Bean
    public LogStorable logPrintStorage() {
        logger.info("日志持久化方式：{}", logProperties.getRepository().getStorageType());
        return new LogPrintStorage(logProperties);
    }

    // @ConditionalOnMissingBean makes this the storage only when no type-specific LogStorable was
    // registered, for example when storage-type is unset or has an unrecognised value.
    @Bean
    @ConditionalOnMissingBean
    public LogStorable logStorable() {
        logger.info("日志持久化方式：{}", "不存储");
        return new EmptyStorage();
    }


    // The condition gates the whole nested class, so its bean exists only when storage-type is
    // "database".
    @ConditionalOnProperty(prefix = "elitesland.log.repository", name = "storage-type", havingValue = "database")
    static class DatabaseStorageConfig {
        private final LogProperties logProperties;


        public DatabaseStorageConfig(LogProperties logProperties) {
            this.logProperties = logProperties;
        }

        @Bean
        public LogStorable databasePrintStorage() {
            logger.info("日志持久化方式：{}", logProperties.getRepository().getStorageType());

            return new DatabaseStorage(logProperties);
        }
    }


    // Needs both the Elasticsearch Java client on the classpath and storage-type "elasticsearch".
    @ConditionalOnClass(ElasticsearchClient.class)
    @ConditionalOnProperty(prefix = "elitesland.log.repository", name = "storage-type", havingValue = "elasticsearch")
    static class ElasticsearchStorageConfig {
        @Bean
        public LogStorable logStorableElasticsearch(LogProperties logProperties, Jackson2ObjectMapperBuilder objectMapperBuilder) {
            logger.info("日志持久化方式：{}", logProperties.getRepository().getStorageType());

            LogRepositoryProperties.Elasticsearch elasticsearch = logProperties.getRepository().getElasticsearch();

            // Starts as an empty array so that missing URIs reach the assertion below instead of a
            // null.
            HttpHost[] httpHosts = new HttpHost[0];
            if (!CollectionUtils.isEmpty(elasticsearch.getUris())) {
                httpHosts = elasticsearch.getUris().stream().filter(CharSequenceUtil::isNotBlank)
                        .map(HttpHost::create).toArray(HttpHost[]::new);
            }

            // Startup fails with IllegalArgumentException if no usable address remains after
            // filtering.
            Assert.notEmpty(httpHosts, "日志存储的Elasticsearch地址未配置");

            // The mapper is built from the Spring-provided Jackson builder, so documents sent to
            // Elasticsearch use that builder's configuration.
            JacksonJsonpMapper jsonpMapper = new JacksonJsonpMapper(objectMapperBuilder.build());

            // Create the transport with a Jackson mapper
            ElasticsearchTransport transport = new RestClientTransport(
                    RestClient.builder(httpHosts).build(), jsonpMapper);

            // And create the API client
            ElasticsearchClient elasticsearchClient = new ElasticsearchClient(transport);
            // The storage receives the fully built client. The transport and RestClient created
            // here are not exposed as beans.
            return new ElasticsearchStorage(logProperties, elasticsearchClient);
        }
    }
}
