package com.dradanex.boot.log.common;

/**
 * 日志存储类型枚举
 */
public enum LogStorageTypeEnum {
    EMPTY, // 不存储
    LOG, //日志打印
    DATABASE, //数据库
    ELASTICSEARCH, //ElasticSearch
    ;
}
