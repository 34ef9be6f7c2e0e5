/*
 * Persists access and login log entities into two Elasticsearch indices and deletes entries older
 * than a cutoff. The constructor starts a background check that makes sure both indices exist,
 * creating any missing one with its mapping when auto-create is enabled. Saving and removal do not
 * wait for that check to finish. Both save methods share one create call keyed by the entity id,
 * and both removal methods share one delete-by-query on requestTime. Index names are the
 * configured prefix plus "access" or "login", and both mappings extend a common set of base
 * fields.
 */
package com.dradanex.boot.log.provider.storage;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.util.ObjectBuilder;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.config.LogRepositoryProperties;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Elasticsearch日志存储服务
 *
 */
public class ElasticsearchStorage extends AbstractLogStorage {

    private final static Logger logger = CloudtBootLoggerFactory.LOG.getLogger(ElasticsearchStorage.class);
    private final ElasticsearchClient elasticsearchClient;
    private final LogRepositoryProperties.Elasticsearch config;

    public ElasticsearchStorage(LogProperties logProperties, ElasticsearchClient elasticsearchClient) {
        super(logProperties);
        this.elasticsearchClient = elasticsearchClient;
        this.config = logProperties.getRepository().getElasticsearch();

        // With no executor given, runAsync uses the common ForkJoinPool. Any exception thrown by
        // checkIndexExists arrives here as e and is only logged, so construction never fails
        // because of a missing or uncreatable index.
        CompletableFuture.runAsync(this::checkIndexExists).whenComplete((res, e) -> {
            if (e == null) {
                logger.info("日志持久化方式Elasticsearch初始化成功！");
            } else {
                logger.error("日志持久化方式Elasticsearch初始化失败：", e);
            }
        });
    }

    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
        saveLog(indexOfAccessLog(), accessLogEntity, accessLogEntity.getId());
    }

    @Override
    public void saveLoginLog(LoginLogEntity loginLogEntity) {
        saveLog(indexOfLoginLog(), loginLogEntity, loginLogEntity.getId());
    }

    @Override
    public void removeExpiredAccessLog(LocalDateTime expiredTime) {
        removeExpiredLog(indexOfAccessLog(), expiredTime);
    }

    @Override
    public void removeExpiredLoginLog(LocalDateTime expiredTime) {
        removeExpiredLog(indexOfLoginLog(), expiredTime);
    }

    /**
     * Uses the create operation with the entity id as the document id, so each log gets a fixed
     * id. Only IOException is caught and logged; other exceptions reach the caller, and a null id
     * fails at id.toString().
     */
    private void saveLog(String indexName, Object logEntity, Long id) {
        try {
            elasticsearchClient.create(builder -> builder.index(indexName)
                    .document(logEntity).id(id.toString()));
        } catch (IOException e) {
            logger.error("保存日志异常：", e);
        }
    }

    /**
     * Deletes every document whose requestTime is at or before expiredTime; the bound is
     * inclusive, so a log stamped exactly at the cutoff is removed too. The requestTime field is
     * mapped as an indexed date in mappingOfBase, which lets this range query work.
     */
    private void removeExpiredLog(String indexName, LocalDateTime expiredTime) {
        Function<DeleteByQueryRequest.Builder, ObjectBuilder<DeleteByQueryRequest>> deleteRequest =
                builder -> builder.index(indexName)
                        .query(query -> query.range(range ->
                                range.field("requestTime")
                                        .lte(JsonData.of(expiredTime))));
        try {
            elasticsearchClient.deleteByQuery(deleteRequest);
        } catch (IOException e) {
            logger.error("Elasticsearch删除过期索引异常：", e);
        }
    }

    /**
     * Pairs each index name with its mapping and walks them in HashMap order. The first failure
     * throws and stops the loop, so an index created earlier in the same run is kept while later
     * ones are not attempted.
     */
    private void checkIndexExists() {
        Map<String, TypeMapping> indexMap = new HashMap<>(4);
        indexMap.put(indexOfAccessLog(), mappingOfAccessLog());
        indexMap.put(indexOfLoginLog(), mappingOfLoginLog());

        for (Map.Entry<String, TypeMapping> entry : indexMap.entrySet()) {
            try {
                boolean exists = elasticsearchClient.indices().exists(builder ->
                        builder.index(entry.getKey())).value();
                // An existing index is accepted as is; its mapping is not compared with the one
                // built here.
                if (exists) {
                    continue;
                }
            } catch (IOException e) {
                throw new IllegalStateException("检查日志索引异常：", e);
            }
            // A missing index is an error unless auto-create is configured, in which case it is
            // created with the mapping from the map entry.
            if (!config.getAutoCreate()) {
                throw new IllegalStateException("日志索引" + entry.getKey() + "不存在，请先创建！");
            }

            try {
                CreateIndexResponse resp = elasticsearchClient.indices().create(builder ->
                    builder.index(entry.getKey())
                            .mappings(entry.getValue()));
                // A response that is not acknowledged is treated as a failure even though no
                // IOException occurred.
                if (!resp.acknowledged()) {
                    throw new IllegalStateException("日志索引" + entry.getKey() + "创建失败");
                }
            } catch (IOException e) {
                throw new RuntimeException("创建日志索引异常：", e);
            }
        }
    }

    /**
     * The index name is the prefix plus a fixed suffix, e.g. a prefix of "log_" gives
     * "log_access".
     */
    private String indexOfAccessLog() {
        return config.getIndexPrefix() + "access";
    }

    private String indexOfLoginLog() {
        return config.getIndexPrefix() + "login";
    }

    /**
     * Returns an unbuilt builder so each caller can add its own fields before build(). A fresh
     * builder is made on every call, so the access and login mappings never share state. Both date
     * fields use the pattern "uuuu-MM-dd HH:mm:ss".
     */
    private TypeMapping.Builder mappingOfBase() {
        return new TypeMapping.Builder()
                .properties("id", property -> property.long_(p -> p.index(true)))
                .properties("requestTime", property -> property.date(p -> p.index(true)
                        .format("uuuu-MM-dd HH:mm:ss")))
                .properties("responseTime", property -> property.date(p ->
                        p.format("uuuu-MM-dd HH:mm:ss")))
                .properties("cost", property -> property.long_(p -> p.index(true)))
                .properties("platformCode", property -> property.keyword(p -> p.index(true)))
                .properties("clientId", property -> property.text(p -> p))
                .properties("userId", property -> property.long_(p -> p))
                .properties("username", property -> property.keyword(p -> p))
                .properties("browser", property -> property.text(p -> p))
                .properties("userAgent", property -> property.text(p -> p))
                .properties("method", property -> property.text(p -> p))
                .properties("reqContentType", property -> property.text(p -> p))
                .properties("uri", property -> property.text(p -> p))
                .properties("operation", property -> property.text(p -> p))
                .properties("reqIp", property -> property.text(p -> p))
                .properties("reqOuterIp", property -> property.text(p -> p))
                .properties("address", property -> property.text(p -> p))
                .properties("queryParams", property -> property.text(p -> p))
                .properties("requestBodyTxt", property -> property.text(p -> p))
                .properties("serverInstance", property -> property.keyword(p -> p.index(true)))
                .properties("serverInstanceIp", property -> property.text(p -> p))
                .properties("appCode", property -> property.keyword(p -> p.index(true)))
                .properties("resultCode", property -> property.integer(p -> p))
                .properties("success", property -> property.boolean_(p -> p))
                .properties("msg", property -> property.text(p -> p))
                .properties("exception", property -> property.text(p -> p));
    }

    /**
     * Base fields plus trace, thread and response-body fields, all mapped as text.
     */
    private TypeMapping mappingOfAccessLog() {
        return mappingOfBase()
                .properties("traceId", property -> property.text(p -> p))
                .properties("threadId", property -> property.text(p -> p))
                .properties("responseBodyTxt", property -> property.text(p -> p))
                .build();
    }

    /**
     * Base fields plus login method, type, terminal and user detail, all mapped as text.
     */
    private TypeMapping mappingOfLoginLog() {
        return mappingOfBase()
                .properties("loginMethod", property -> property.text(p -> p))
                .properties("loginType", property -> property.text(p -> p))
                .properties("terminal", property -> property.text(p -> p))
                .properties("userDetail", property -> property.text(p -> p))
                .build();
    }

}
