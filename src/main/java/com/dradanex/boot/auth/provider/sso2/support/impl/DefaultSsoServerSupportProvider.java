/*
 * Serves the SSO server side: it issues tickets and lets a registered client trade a ticket for
 * the logged-in user's details. getUserDetail runs a fixed order of steps. It extracts client
 * credentials from the request through the Basic or form-post converters, then validates them,
 * locally for the configured main client and remotely through ClientTransferHelper for any other.
 * It then reads the ticket from a parameter or header and exchanges it through the TicketProvider
 * for a token. That token is decoded into user details with the password cleared, and a
 * client-specific converter may finally reshape the user.
 */
package com.dradanex.boot.auth.provider.sso2.support.impl;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.cas.provider.ClientTransferHelper;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.config.CloudtOAuth2ClientProperties;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.provider.config.properties.Sso2Properties;
import com.dradanex.boot.auth.provider.sso2.common.SsoUserInfoConvert;
import com.dradanex.boot.auth.provider.sso2.common.TicketProvider;
import com.dradanex.boot.auth.provider.sso2.support.SsoServerSupportProvider;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.web.authentication.ClientSecretBasicAuthenticationConverter;
import org.springframework.security.oauth2.server.authorization.web.authentication.ClientSecretPostAuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.util.StringUtils;

public class DefaultSsoServerSupportProvider extends BaseSsoSupportProvider implements SsoServerSupportProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultSsoServerSupportProvider.class);

    protected final Sso2Properties sso2Properties;
    protected final TicketProvider ticketProvider;
    private final AuthorizationSdkProperties sdkProperties;

    private final List<SsoUserInfoConvert<?>> userInfoConverts;

    private final ClientTransferHelper clientTransferHelper;

    /**
     * obtainClient tries these in order and stops at the first one that yields a client token, so
     * credentials in a Basic header take precedence over client_id and client_secret request
     * parameters.
     */
    private final List<AuthenticationConverter> authenticationConverters =
            List.of(
                    // Client Secret (Basic)
                    new ClientSecretBasicAuthenticationConverter(),
                    // Client Secret (Post)
                    new ClientSecretPostAuthenticationConverter()
            );

    public DefaultSsoServerSupportProvider(Sso2Properties sso2Properties,
                                           TicketProvider ticketProvider,
                                           List<SsoUserInfoConvert<?>> userInfoConverts,
                                           AuthorizationSdkProperties sdkProperties) {
        super(ticketProvider);
        this.sso2Properties = sso2Properties;
        this.ticketProvider = ticketProvider;
        this.userInfoConverts = userInfoConverts;
        this.sdkProperties = sdkProperties;
        // Built once from the auth server setting and used only for remote validation of clients
        // other than the configured main client.
        this.clientTransferHelper = ClientTransferHelper.getInstance(sdkProperties.getAuthServer());
    }

    @Override
    public ApiResult<String> generateTicket(HttpServletRequest request, HttpServletResponse response) {
        String ticket = ticketProvider.generateTicket(request, response);
        return ApiResult.ok(ticket);
    }

    @Override
    public ApiResult<Object> getUserDetail(HttpServletRequest request, HttpServletResponse response) {
        // 验证客户端授权
        ClientInfo client = obtainClient(request);
        // Called even when client is null, so a disabled validation switch still lets a caller
        // without credentials through; clientId then stays null and the user is returned
        // unconverted.
        boolean validated = validateClient(request, client);
        String clientId = client == null ? null : client.getClientId();
        log.info("sso ticket2user：{}，{}", clientId, validated);
        if (!validated) {
            // Only this failure sets HTTP 401; a blank or unresolvable ticket returns a failed
            // body without changing the status.
            response.setStatus(401);
            return ApiResult.fail(ApiCode.UNAUTHORIZED, "客户端验证失败");
        }

        // 获取票据
        String ticket = obtainTicket(request);
        if (CharSequenceUtil.isBlank(ticket)) {
            return ApiResult.fail("票据ticket为空");
        }
        log.info("sso ticket received：{}", clientId);

        // 获取身份对象
        GeneralUserDetails userDetails = retrieveUserDetails(request, ticket);
        if (userDetails == null) {
            return ApiResult.fail("票据ticket不存在或已过期，请重新登录");
        }

        // If getUser() is null, convertSsoUserInfo returns null and the response data is null.
        Object userInfo = convertSsoUserInfo(userDetails.getUser(), clientId);
        log.info("sso convert user：{}, {}", clientId, userInfo);

        return ApiResult.ok(userInfo);
    }

    @Override
    public ApiResult<String> ticketToToken(String ticket) {
        return null;
    }

    /**
     * Picks the first converter whose supportClientId equals clientId exactly, so with converters
     * for "erp" and "crm" a clientId of "crm" yields the second one's output; a null user, a blank
     * clientId or no match returns the SysUserDTO unchanged.
     */
    protected Object convertSsoUserInfo(SysUserDTO userDTO, String clientId) {
        if (userDTO == null || CharSequenceUtil.isBlank(clientId)) {
            return userDTO;
        }
        for (SsoUserInfoConvert<?> userInfoConvert : userInfoConverts) {
            if (clientId.equals(userInfoConvert.supportClientId())) {
                return userInfoConvert.convertUser(userDTO);
            }
        }
        return userDTO;
    }

    protected boolean validateClient(HttpServletRequest request, ClientInfo client) {
        // 若不启用客户端验证，则直接返回true
        if (Boolean.FALSE.equals(sso2Properties.getServer().getValidateClient())) {
            return true;
        }

        // 未识别到客户端上下文，返回false
        if (client == null) {
            log.info("sso验证客户端异常，未获取到客户端信息");
            return false;
        }
        CloudtOAuth2ClientProperties clientProperties = sdkProperties.getCasClient().getOauth2Client();
        if (clientProperties == null || CharSequenceUtil.isBlank(clientProperties.getClientId())) {
            log.warn("未配置OAuth2客户端");
            return false;
        }

        // 主客户端区分，无需发起远程请求验证客户端，免受网络异常影响
        if (clientProperties.getClientId().equals(client.getClientId())) {
            if (CharSequenceUtil.isBlank(clientProperties.getClientSecret()))
                return CharSequenceUtil.isBlank(client.getClientSecret());
            return clientProperties.getClientSecret().equals(client.getClientSecret());
        }

        // 远程请求服务端验证客户端
        Result<Boolean> validatedResult = clientTransferHelper.validateClient(client.getClientId(), client.getClientSecret());
        if (Boolean.TRUE.equals(validatedResult.getSuccess()) && Boolean.TRUE.equals(validatedResult.getData())) {
            return true;
        }

        // 验证失败，返false
        log.info("校验客户端不通过：{}，{}", client.getClientId(), validatedResult);
        return false;
    }

    protected GeneralUserDetails retrieveUserDetails(HttpServletRequest request, String ticket) {
        // A blank token from the exchange becomes null, which getUserDetail reports as a ticket
        // that does not exist or has expired.
        String token = (String) ticketProvider.exchangeTicket(ticket);
        if (CharSequenceUtil.isBlank(token))
            return null;
        GeneralUserDetails user = SecurityContextUtil.convertToken(token);
        // 移除密码敏感信息
        user.getUser().setPassword(null);
        return user;
    }

    protected String obtainTicket(HttpServletRequest request) {
        // The request parameter wins; the header is read only when the parameter is null, empty or
        // whitespace, and its value may itself be null.
        String ticket = request.getParameter("ticket");
        if (StringUtils.hasText(ticket)) return ticket;
        ticket = request.getHeader("X-Auth-ticket");
        return ticket;
    }

    /**
     * 获取客户端信息，通过 client_id 和 client_secret
     *
     * @param request /
     * @return ClientInfo
     */
    protected ClientInfo obtainClient(HttpServletRequest request) {
        // A converter that throws is logged and skipped so the next one still gets a chance; a
        // non-client token is logged and skipped as well, and null is returned when no converter
        // yields a client token.
        for (AuthenticationConverter authenticationConverter : authenticationConverters) {
            Authentication authenticationToken = null;
            try {
                authenticationToken = authenticationConverter.convert(request);
            } catch (Exception e) {
                log.warn("解析客户端异常：", e);
                continue;
            }
            if (authenticationToken == null)
                continue;
            if (authenticationToken instanceof OAuth2ClientAuthenticationToken) {
                OAuth2ClientAuthenticationToken clientToken = (OAuth2ClientAuthenticationToken) authenticationToken;
                // The principal holds the client id and the credentials hold the client secret,
                // and both are cast to String.
                return new ClientInfo((String) clientToken.getPrincipal(), (String) clientToken.getCredentials());
            } else {
                log.warn("解析认证客户端异常：{}", authenticationToken.getClass().getName());
            }
        }
        return null;
    }

    /**
     * Holds the credentials pulled from the request, with final fields set only by the
     * constructor; either value may be null, which validateClient treats as a blank secret when
     * comparing against a blank main-client secret.
     */
    protected static class ClientInfo {
        private final String clientId;
        private final String clientSecret;

        public ClientInfo(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }
    }
}
