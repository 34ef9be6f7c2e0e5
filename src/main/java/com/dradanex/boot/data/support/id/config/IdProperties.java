package com.dradanex.boot.data.support.id.config;

import com.dradanex.boot.data.support.id.provider.uidgenerator.config.UidProperties;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * <p>Description: ID生成器配置</p>
 */
@ConfigurationProperties(prefix = IdProperties.CONFIG_PREFIX)
public class IdProperties {

    public static final String CONFIG_PREFIX = "elitesland.id";

    /**
     * ID生成器类型
     */
    private GenType genType = GenType.SNOWFLAKE;

    /**
     * workerId的分配方式
     */
    private AssignerType assignerType = AssignerType.MANUAL;

    /**
     * 手动分配时的workerId（雪花算法为0~31）
     */
    private long workerId = 0;

    /**
     * 手动分配时雪花算法的数据中心ID（0~31）
     */
    private long dataCenterId = 0;

    /**
     * 数据库、Redis分配的workerId的存活时间，运行中定时刷新（每1/3存活时间）
     */
    private Duration alive = Duration.ofMinutes(5);

    /**
     * Redis分配时缓存key的前缀，为空时uid-generator使用cloudt_uid，雪花算法使用cloudt_snowflake
     */
    private String cachePrefix;

    /**
     * uid-generator配置
     */
    @NestedConfigurationProperty
    private UidProperties uid = new UidProperties();

    public GenType getGenType() {
        return genType;
    }

    public void setGenType(GenType genType) {
        this.genType = genType;
    }

    public AssignerType getAssignerType() {
        return assignerType;
    }

    public void setAssignerType(AssignerType assignerType) {
        this.assignerType = assignerType;
    }

    public long getWorkerId() {
        return workerId;
    }

    public void setWorkerId(long workerId) {
        this.workerId = workerId;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public Duration getAlive() {
        return alive;
    }

    public void setAlive(Duration alive) {
        this.alive = alive;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public void setCachePrefix(String cachePrefix) {
        this.cachePrefix = cachePrefix;
    }

    public UidProperties getUid() {
        return uid;
    }

    public void setUid(UidProperties uid) {
        this.uid = uid;
    }

    /**
     * workerId的分配方式
     */
    public enum AssignerType {
        /**
         * 手动配置
         */
        MANUAL,
        /**
         * 数据库表sys_id_generator
         */
        DATABASE,
        /**
         * Redis
         */
        REDIS,
    }
}
