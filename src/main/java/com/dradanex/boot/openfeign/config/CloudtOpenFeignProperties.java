package com.dradanex.boot.openfeign.config;

import java.util.Collection;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OpenFeign配置
 */
@ConfigurationProperties(prefix = CloudtOpenFeignProperties.CONFIG_PREFIX)
public class CloudtOpenFeignProperties {

    public static final String CONFIG_PREFIX = "elitesland.openfeign";

    /**
     * 是否直接调用本地接口：FeignClient的服务为当前应用（或在directLocalServices中）时，调用本地的实现bean
     */
    private Boolean directLocal = true;

    /**
     * 直接调用本地接口的其它服务，"*"表示所有服务
     */
    private Collection<String> directLocalServices;

    /**
     * 直接调用本地接口失败时是否抛出异常，为false时返回值为ApiResult的方法返回失败结果
     */
    private Boolean throwOnFailure = true;

    public Boolean getDirectLocal() {
        return directLocal;
    }

    public void setDirectLocal(Boolean directLocal) {
        this.directLocal = directLocal;
    }

    public Collection<String> getDirectLocalServices() {
        return directLocalServices;
    }

    public void setDirectLocalServices(Collection<String> directLocalServices) {
        this.directLocalServices = directLocalServices;
    }

    public Boolean getThrowOnFailure() {
        return throwOnFailure;
    }

    public void setThrowOnFailure(Boolean throwOnFailure) {
        this.throwOnFailure = throwOnFailure;
    }
}
