package com.dradanex.boot.log.common;

/**
 * <p>Title: LogStorageEnum </p>
 * <p>Description: 日志存储方式
 *
 */
public enum LogStorageEnum {
    // 空，不记录日志
    EMPTY,
    // 日志
    LOG,
    // 数据库
    DATABASE,
    // ES
    ELASTICSEARCH
}
