/*
 * Base of every provider's authentication parameters; its only state is the optional key under
 * which AuthClientHolder caches the authentication result.
 */
package com.dradanex.boot.auth.factory.common;

import java.io.Serializable;

/**
 * 认证参数基类
 */
public class BaseAuthProperty implements Serializable {
    private static final long serialVersionUID = 2441073223890258700L;

    /**
     * 属性key，用于缓存认证结果
     */
    private String propKey;

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }
}
