package com.dradanex.boot.transaction;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 声明式事务配置
 */
@ConfigurationProperties(prefix = TransactionProperties.CONFIG_PREFIX)
public class TransactionProperties {

    public static final String CONFIG_PREFIX = "elitesland.transaction";

    /**
     * 是否启用按方法名前缀的声明式事务
     */
    private Boolean enable = false;

    /**
     * 切点表达式，即execution()中的内容
     */
    private String pointcut = "* *..service..*(..)";

    /**
     * 读写事务的超时时间
     */
    private Duration timeout = Duration.ofSeconds(60);

    /**
     * 读写事务的方法名前缀，在默认值之外增加
     */
    private Set<String> requiredMethodPrefix = new HashSet<>();

    /**
     * 只读事务的方法名前缀，在默认值之外增加
     */
    private Set<String> readonlyMethodPrefix = new HashSet<>();

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getPointcut() {
        return pointcut;
    }

    public void setPointcut(String pointcut) {
        this.pointcut = pointcut;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    public Set<String> getRequiredMethodPrefix() {
        return requiredMethodPrefix;
    }

    public void setRequiredMethodPrefix(Set<String> requiredMethodPrefix) {
        this.requiredMethodPrefix = new HashSet<>(requiredMethodPrefix);
    }

    public Set<String> getReadonlyMethodPrefix() {
        return readonlyMethodPrefix;
    }

    public void setReadonlyMethodPrefix(Set<String> readonlyMethodPrefix) {
        this.readonlyMethodPrefix = new HashSet<>(readonlyMethodPrefix);
    }
}
