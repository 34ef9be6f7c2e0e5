package com.dradanex.boot.auth.provider.security.impl;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.common.LoginDeviceLimitStrategy;
import com.dradanex.boot.auth.provider.common.param.UserLoginDeviceDTO;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.boot.auth.provider.security.handler.CacheUserAuthenticationCallable;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.List;

import org.springframework.security.core.AuthenticationException;

/**
 * 默认的登录检查：按登录终端限制策略检查用户已在线的终端
 *
 * @see LoginDeviceLimitStrategy
 */
public class DefaultAuthenticationCheckServiceImpl<T extends AbstractCustomAuthenticationToken<T>> implements AuthenticationCheckService<T> {

    private final AuthorizationProviderProperties configProperties;
    private final AuthenticationCache authenticationCache;

    public DefaultAuthenticationCheckServiceImpl(AuthorizationProviderProperties configProperties,
                                                 AuthenticationCache authenticationCache) {
        this.configProperties = configProperties;
        this.authenticationCache = authenticationCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void additionalAuthenticationChecks(GeneralUserDetails user, T authentication) throws AuthenticationException {
        LoginDeviceLimitStrategy strategy = configProperties.getLogin().getDeviceLimitStrategy();
        if (strategy == null || strategy == LoginDeviceLimitStrategy.NO_LIMIT || user.getUserId() == null) {
            return;
        }
        List<UserLoginDeviceDTO> devices = (List<UserLoginDeviceDTO>) authenticationCache
                .getAttribute(user.getUserId() + CacheUserAuthenticationCallable.ATTRIBUTE_LOGIN_DEVICE);
        if (devices == null) {
            return;
        }
        for (UserLoginDeviceDTO device : devices) {
            if (!authenticationCache.exists(device.getToken())) {
                continue;
            }
            if (strategy == LoginDeviceLimitStrategy.ONE_LIMIT) {
                throw new AuthorizationException("账号已在其它终端登录");
            }
            authenticationCache.removeUserDetail(device.getToken());
        }
    }
}
