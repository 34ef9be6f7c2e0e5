package com.dradanex.boot.auth.cas;

import com.dradanex.boot.auth.cas.model.AuthorizeDTO;

/**
 * 授权请求信息缓存
 */
public interface AuthorizeCacheable {

    /**
     * 缓存授权请求信息
     *
     * @param reqId        请求唯一标识
     * @param authorizeDTO 授权请求信息
     */
    void setCache(String reqId, AuthorizeDTO authorizeDTO);

    /**
     * 获取授权请求信息
     *
     * @param reqId 请求唯一标识
     * @return 授权请求信息
     */
    AuthorizeDTO get(String reqId);
}
