package com.dradanex.boot.auth.provider.security.handler;

import cn.hutool.extra.servlet.ServletUtil;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.provider.common.AuthorizationConstant;
import com.dradanex.boot.auth.provider.common.param.UserLoginDeviceDTO;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.util.StringUtils;

/**
 * 登录后以token缓存用户（资源端由此获取当前用户），并记录用户的在线终端；注销时移除
 */
public class CacheUserAuthenticationCallable implements AuthenticationCallable {

    /**
     * 用户在线终端的缓存属性名后缀
     */
    public static final String ATTRIBUTE_LOGIN_DEVICE = ":loginDevice";

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AuthorizationProperties authorizationProperties;
    private final AuthorizationProviderProperties providerProperties;
    private final AuthenticationCache authenticationCache;
    private final TokenPropertiesProvider tokenPropertiesProvider;

    public CacheUserAuthenticationCallable(AuthorizationProperties authorizationProperties,
                                           AuthorizationProviderProperties providerProperties,
                                           AuthenticationCache authenticationCache,
                                           TokenPropertiesProvider tokenPropertiesProvider) {
        this.authorizationProperties = authorizationProperties;
        this.providerProperties = providerProperties;
        this.authenticationCache = authenticationCache;
        this.tokenPropertiesProvider = tokenPropertiesProvider;
    }

    @Override
    public void onLogin(HttpServletRequest request, HttpServletResponse response, String accessToken,
                        Authentication authentication) {
        if (!StringUtils.hasText(accessToken) || authentication == null
                || !(authentication.getPrincipal() instanceof GeneralUserDetails)) {
            return;
        }
        GeneralUserDetails user = (GeneralUserDetails) authentication.getPrincipal();
        Duration ttl = tokenPropertiesProvider.get().getTokenTtl();
        authenticationCache.setUserDetail(accessToken, user, ttl);

        if (user.getUserId() == null) {
            return;
        }
        // 在线终端
        UserLoginDeviceDTO device = new UserLoginDeviceDTO();
        device.setToken(accessToken);
        device.setLoginTime(FORMATTER.format(LocalDateTime.now()));
        if (request != null) {
            device.setClientId((String) request.getAttribute(AuthorizationConstant.REQUEST_ATTRIBUTE_CLIENT_ID));
            device.setLoginIp(ServletUtil.getClientIP(request));
            device.setUserAgent(request.getHeader("User-Agent"));
        }
        String name = user.getUserId() + ATTRIBUTE_LOGIN_DEVICE;
        List<UserLoginDeviceDTO> devices = onlineDevices(name);
        devices.add(device);
        authenticationCache.setAttribute(name, devices, ttl);
    }

    @Override
    public void onLogout(HttpServletRequest request, HttpServletResponse response, @Nullable String accessToken,
                         @Nullable Object principal) {
        if (StringUtils.hasText(accessToken)) {
            authenticationCache.removeUserDetail(accessToken);
        }
    }

    @SuppressWarnings("unchecked")
    private List<UserLoginDeviceDTO> onlineDevices(String name) {
        List<UserLoginDeviceDTO> devices = (List<UserLoginDeviceDTO>) authenticationCache.getAttribute(name);
        if (devices == null) {
            return new ArrayList<>();
        }
        return devices.stream().filter(t -> authenticationCache.exists(t.getToken())).collect(Collectors.toCollection(ArrayList::new));
    }
}
