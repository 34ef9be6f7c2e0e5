package com.dradanex.boot.mq.config.support.storage;

/**
 * 消息存储方式
 *
 */
public enum MqStorageTypeEnum {
    /**
     * 空
     */
    EMPTY,
    /**
     * 通过log记录
     * <p>
     * 通过日志记录相关信息
     *
     */
    LOG,

    /**
     * 记录到数据库
     */
    DATABASE,

    /**
     * 通过MQ记录
     */
    MQ,
}
