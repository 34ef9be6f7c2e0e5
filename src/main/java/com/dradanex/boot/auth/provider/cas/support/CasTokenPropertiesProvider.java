package com.dradanex.boot.auth.provider.cas.support;

import com.dradanex.boot.auth.cas.model.AuthClientUserDTO;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.provider.common.AuthorizationConstant;
import com.dradanex.boot.auth.provider.config.properties.TokenProperties;
import com.dradanex.boot.auth.provider.provider.DefaultTokenPropertiesProvider;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * 统一身份认证客户端的token属性：已同步至认证中心的用户，有效期取认证中心为客户端用户配置的时长，否则同默认
 */
public class CasTokenPropertiesProvider extends DefaultTokenPropertiesProvider {
    private static final Logger log = LogManager.getLogger(CasTokenPropertiesProvider.class);

    private final UserTransferHelper userTransferHelper;

    public CasTokenPropertiesProvider(AuthorizationProperties authorizationProperties, AuthorizationSdkProperties sdkProperties) {
        super(authorizationProperties);
        this.userTransferHelper = UserTransferHelper.getInstance(sdkProperties.getAuthServer());
    }

    @Override
    public TokenProperties get() {
        TokenProperties tokenProperties = super.get();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (authentication == null || request == null || !(authentication.getPrincipal() instanceof GeneralUserDetails)) {
            return tokenProperties;
        }
        Long casUserId = ((GeneralUserDetails) authentication.getPrincipal()).getUser().getCasUserId();
        String clientId = (String) request.getAttribute(AuthorizationConstant.REQUEST_ATTRIBUTE_CLIENT_ID);
        if (casUserId == null || !StringUtils.hasText(clientId)) {
            return tokenProperties;
        }
        Result<AuthClientUserDTO> result = userTransferHelper.validateClientUser(clientId, casUserId);
        if (result.getData() != null && result.getData().getTokenTtl() != null) {
            tokenProperties.setTokenTtl(result.getData().getTokenTtl());
        } else {
            log.info("未获取到认证中心的token有效期：{}, {}", casUserId, result.getMsg());
        }
        return tokenProperties;
    }
}
