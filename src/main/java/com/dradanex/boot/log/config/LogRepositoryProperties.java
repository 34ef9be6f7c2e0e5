package com.dradanex.boot.log.config;

import com.dradanex.boot.log.common.LogStorageTypeEnum;

import java.util.Collection;

/**
 * 日志存储配置（elitesland.log.repository）
 */
public class LogRepositoryProperties {

    /**
     * 存储方式：log（日志打印）、database（关系型数据库）、elasticsearch；未配置时不存储
     */
    private LogStorageTypeEnum storageType = LogStorageTypeEnum.EMPTY;

    /**
     * 记录的异常堆栈的最大长度
     */
    private Integer exceptionStacktraceLength = 3000;

    /**
     * 关系型数据库（storage-type=database）
     */
    private Database database = new Database();

    /**
     * Elasticsearch（storage-type=elasticsearch）
     */
    private Elasticsearch elasticsearch = new Elasticsearch();

    public LogStorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(LogStorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public Integer getExceptionStacktraceLength() {
        return exceptionStacktraceLength;
    }

    public void setExceptionStacktraceLength(Integer exceptionStacktraceLength) {
        this.exceptionStacktraceLength = exceptionStacktraceLength;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Elasticsearch getElasticsearch() {
        return elasticsearch;
    }

    public void setElasticsearch(Elasticsearch elasticsearch) {
        this.elasticsearch = elasticsearch;
    }

    /**
     * 日志数据库的连接
     */
    public static class Database {
        /**
         * jdbc url
         */
        private String url;

        /**
         * 驱动类名
         */
        private String driverClassName;

        /**
         * 用户名
         */
        private String username;

        /**
         * 密码
         */
        private String password;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDriverClassName() {
            return driverClassName;
        }

        public void setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Elasticsearch的连接与索引
     */
    public static class Elasticsearch {
        /**
         * 地址，如http://127.0.0.1:9200
         */
        private Collection<String> uris;

        /**
         * 索引不存在时是否自动创建
         */
        private Boolean autoCreate = true;

        /**
         * 索引名称前缀，索引为{前缀}access、{前缀}login
         */
        private String indexPrefix = "cloudt_log_";

        public Collection<String> getUris() {
            return uris;
        }

        public void setUris(Collection<String> uris) {
            this.uris = uris;
        }

        public Boolean getAutoCreate() {
            return autoCreate;
        }

        public void setAutoCreate(Boolean autoCreate) {
            this.autoCreate = autoCreate;
        }

        public String getIndexPrefix() {
            return indexPrefix;
        }

        public void setIndexPrefix(String indexPrefix) {
            this.indexPrefix = indexPrefix;
        }
    }
}
