/*
 * Persists access and login log entities as documents in two Elasticsearch indices whose names
 * come from a configured prefix, and deletes expired documents with a range query on requestTime.
 * The constructor starts an asynchronous check that each index exists, creating a missing one with
 * its mapping when auto-create is enabled. The result of that check is only logged, so the
 * constructor returns before the indices are confirmed and saves may run before they exist.
 * IOExceptions from saving or deleting are logged and swallowed.
 */
package com.dradanex.boot.log.provider.storage;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.util.ObjectBuilder;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Elasticsearch方式实现日志持久化
 *
 **/
public class ElasticsearchStorage extends AbstractLogStorage {

    private static final Logger log = LogManager.getLogger(ElasticsearchStorage.class);

    private final ElasticsearchClient elasticsearchClient;
    /**
     * Elasticsearch section of the repository settings, which supplies the index prefix and the
     * auto-create flag.
     */
    private final LogRepositoryProperties.Elasticsearch config;

    public ElasticsearchStorage(LogProperties logProperties, ElasticsearchClient elasticsearchClient) {
        super(logProperties);
        this.elasticsearchClient = elasticsearchClient;
        // The client and config must be assigned before the async check starts, because
        // checkIndexExists reads both from another thread.
        config = logProperties.getRepository().getElasticsearch();

        // 确认日志ES索引、索引类型是否存在
        CompletableFuture.runAsync(this::checkIndexExists)
                // 初始化完成回调，判断是否成功
                .whenComplete((res, e) -> {
                    // A null e means both indices were found or created; otherwise e carries
                    // whatever checkIndexExists threw, and the storage object is still in use.
                    if (e == null) {
                        log.info("日志持久化方式Elasticsearch初始化成功！");
                    } else {
                        log.error("日志持久化方式Elasticsearch初始化失败：", e);
                    }
                });
    }

    @Override
    public void saveAccessLog(AccessLogEntity accessLogEntity) {
        // With a prefix of "log-", this writes to "log-access", using the entity's id as the
        // document id.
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
     * Uses the create API, so Elasticsearch rejects a second document with an existing id instead
     * of overwriting it; id must be non-null, and only IOException is caught and logged.
     */
    private void saveLog(String indexName, Object logEntity, Long id) {
        try {
            elasticsearchClient.create(b -> b.index(indexName).document(logEntity).id(id.toString()));
        } catch (IOException e) {
            log.error("保存日志异常：", e);
        }
    }

    /**
     * The lte bound is inclusive: every document in the index whose requestTime is at or before
     * expiredTime is deleted, including one stamped exactly at expiredTime.
     */
    private void removeExpiredLog(String indexName, LocalDateTime expiredTime) {
        Function<DeleteByQueryRequest.Builder, ObjectBuilder<DeleteByQueryRequest>> deleteRequest = b ->
                b.index(indexName)
                        .query(q -> q.range(r ->
                                r.field("requestTime").lte(JsonData.of(expiredTime))
                        ));

        try {
            // On IOException the expired documents stay in place until a later call succeeds.
            elasticsearchClient.deleteByQuery(deleteRequest);
        } catch (IOException e) {
            log.error("Elasticsearch删除过期索引异常：", e);
        }
    }

    /**
     * For each of the two indices: skip it if it exists, fail if auto-create is off, otherwise
     * create it with its mapping. The first exception ends the loop, so the remaining index is not
     * checked. HashMap order is unspecified, so either index may be handled first.
     */
    private void checkIndexExists() {
        Map<String, TypeMapping> indexMap = new HashMap<>(4);
        indexMap.put(indexOfAccessLog(), mappingOfAccessLog());
        indexMap.put(indexOfLoginLog(), mappingOfLoginLog());
        for (Map.Entry<String, TypeMapping> entry : indexMap.entrySet()) {
            try {
                // 查询索引是否已经存在
                boolean exists = elasticsearchClient.indices().exists(b -> b.index(entry.getKey())).value();
                if (exists) {
                    continue;
                }
            } catch (IOException e) {
                throw new IllegalStateException("检查日志索引异常：", e);
            }

            // 索引不存在
            if (!config.getAutoCreate()) {
                throw new IllegalStateException("日志索引" + entry.getKey() + "不存在，请先创建！");
            }

            try {
                // 自动创建索引
                CreateIndexResponse resp = elasticsearchClient.indices().create(b ->
                        b.index(entry.getKey()).mappings(entry.getValue()));
                // An unacknowledged create is treated as a failure even though the index may still
                // appear later.
                if (!resp.acknowledged()) {
                    throw new IllegalStateException("日志索引" + entry.getKey() + "创建失败");
                }
            } catch (IOException e) {
                // This exception and the IllegalStateExceptions above all end the async task and
                // reach the constructor's whenComplete handler.
                throw new RuntimeException("创建日志索引异常：", e);
            }
        }
    }

    /**
     * For example, a prefix of "log-" yields "log-access"; the login index differs only by its
     * suffix.
     */
    private String indexOfAccessLog() {
        return config.getIndexPrefix() + "access";
    }

    private String indexOfLoginLog() {
        return config.getIndexPrefix() + "login";
    }

    /**
     * Returns an unbuilt builder so each log type can add its own fields before calling build().
     * requestTime and responseTime are date fields in the "uuuu-MM-dd HH:mm:ss" pattern, so stored
     * timestamps must match it; requestTime is also the field that the expiry query filters on.
     * Keyword fields match exact values, while text fields are analyzed.
     */
    private TypeMapping.Builder mappingOfBase() {
        return new TypeMapping.Builder()
                .properties("id", Property.of(p -> p.long_(b -> b.index(true))))

                .properties("requestTime", p -> p.date(b -> b
                        .index(true).format("uuuu-MM-dd HH:mm:ss")))
                .properties("responseTime", p -> p.date(b -> b
                        .format("uuuu-MM-dd HH:mm:ss")))
                .properties("cost", p -> p.long_(b -> b.index(true)))

                .properties("platformCode", p -> p.keyword(b -> b.index(true)))
                .properties("clientId", p -> p.text(b -> b))
                .properties("userId", p -> p.long_(b -> b))
                .properties("username", p -> p.keyword(b -> b))
                .properties("browser", p -> p.text(b -> b))
                .properties("userAgent", p -> p.text(b -> b))

                .properties("method", p -> p.text(b -> b))
                .properties("reqContentType", p -> p.text(b -> b))
                .properties("uri", p -> p.text(b -> b))
                .properties("operation", p -> p.text(b -> b))
                .properties("reqIp", p -> p.text(b -> b))
                .properties("reqOuterIp", p -> p.text(b -> b))
                .properties("address", p -> p.text(b -> b))
                .properties("queryParams", p -> p.text(b -> b))
                .properties("requestBodyTxt", p -> p.text(b -> b))

                .properties("serverInstance", p -> p.keyword(b -> b.index(true)))
                .properties("serverInstanceIp", p -> p.text(b -> b))
                .properties("appCode", p -> p.keyword(b -> b.index(true)))

                .properties("resultCode", p -> p.integer(b -> b))
                .properties("success", p -> p.boolean_(b -> b))
                .properties("msg", p -> p.text(b -> b))

                .properties("com/dradanex/cloudt/common/exception", p -> p.text(b -> b));
    }

    /**
     * Adds trace, thread and response-body fields to the shared mapping for the access index.
     */
    private TypeMapping mappingOfAccessLog() {
        return mappingOfBase()
                .properties("traceId", p -> p.text(b -> b))
                .properties("threadId", p -> p.text(b -> b))
                .properties("responseBodyTxt", p -> p.text(b -> b))
                .build();
    }

    /**
     * Adds login method, type, terminal and user-detail fields to the shared mapping for the login
     * index.
     */
    private TypeMapping mappingOfLoginLog() {
        return mappingOfBase()
                .properties("loginMethod", p -> p.text(b -> b))
                .properties("loginType", p -> p.text(b -> b))
                .properties("terminal", p -> p.text(b -> b))
                .properties("userDetail", p -> p.text(b -> b))
                .build();
    }
}
