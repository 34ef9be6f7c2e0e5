/*
 * Wires login support backed by a central authentication server, whose address comes from the SDK
 * properties. The outer class builds the login support provider and exposes it through a
 * controller. When the cas-client flag is on, the imported nested config adds more beans. It adds
 * two login callbacks: one disables accounts on the server after certain failures, the other saves
 * login logs asynchronously from request attributes. It also adds a token properties provider, an
 * optional Redis cache for authorize data, and a credential checker that checks passwords on the
 * server and copies account status back to the local user.
 */
package com.dradanex.boot.auth.provider.config;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.extra.servlet.ServletUtil;

import com.dradanex.boot.auth.cas.AuthorizeCacheable;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.model.UserDetailExtendDTO;
import com.dradanex.boot.auth.cas.model.login.AuthLoginLogSaveDTO;
import com.dradanex.boot.auth.cas.provider.LoginLogTransferHelper;
import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.cas.provider.UserTransferHelper;
import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.provider.cas.controller.CasSupportController;
import com.dradanex.boot.auth.provider.cas.support.CasLoginSupportProvider;
import com.dradanex.boot.auth.provider.cas.support.CasTokenPropertiesProvider;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;
import com.dradanex.boot.auth.provider.security.grant.CredentialCheckable;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.security.rememberme.RedisRememberMeTokenRepository;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import io.netty.util.internal.ThrowableUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.MultiValueMap;

/**
 * The imported nested config has its own property condition, so importing it here adds its beans
 * only when that condition matches.
 */
@Import(CloudtCasClientConfig.CasClientSupportConfig.class)
class CloudtCasClientConfig {


    /**
     * Holds the auth-server settings and is handed unchanged to the login support provider.
     */
    private final AuthorizationSdkProperties sdkProperties;

    public CloudtCasClientConfig(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    /**
     * Both optional dependencies are declared with required = false, so Spring passes null for
     * either one when no such bean exists, and the provider receives that null.
     */
    @Bean
    public CasLoginSupportProvider casLoginSupportProvider(AuthorizationProperties authorizationProperties,
                                                           @Autowired(required = false) OAuth2ClientTemplate oAuth2ClientTemplate,
                                                           @Autowired(required = false) InternalAuthenticationGranter internalAuthenticationGranter) {

        return new CasLoginSupportProvider(authorizationProperties, sdkProperties, oAuth2ClientTemplate, internalAuthenticationGranter);

    }

    /**
     * Exposes the provider above through a controller; this controller is the only consumer of it
     * built in this class.
     */
    @Bean
    public CasSupportController oAuth2LoginSupportController(CasLoginSupportProvider supportProvider) {
        return new CasSupportController(supportProvider);
    }

    /**
     * The property must be present and equal to "true"; when it is missing or holds any other
     * value, none of the nested beans are created.
     */
    @ConditionalOnProperty(prefix = "elitesland.authorization.sdk.cas-client", name = "enabled", havingValue = "true")
    static class CasClientSupportConfig {

        private static final Logger log = LoggerFactory.getLogger(CasClientSupportConfig.class);

        private final AuthorizationSdkProperties sdkProperties;

        public CasClientSupportConfig(AuthorizationSdkProperties sdkProperties) {
            this.sdkProperties = sdkProperties;
        }

        @Bean
        public AuthenticationCallable authenticationCallableCasClient(AuthorizationSdkProperties sdkProperties) {
            // The server address is read once, when the bean is created, and captured by the
            // callback for every later failure.
            String authUrl = sdkProperties.getAuthServer();
            return new AuthenticationCallable() {
                @Override
                public void onLoginFailure(HttpServletRequest request, HttpServletResponse response, @Nullable Authentication authentication, @NotNull AuthenticationException exception) {
                    log.info("用户认证异常：", exception);
                    // Only missing-user and account-status failures trigger disabling; every other
                    // exception, bad credentials included, is just logged above.
                    if (exception instanceof UsernameNotFoundException || exception instanceof AccountStatusException) {
                        // 自动禁用账号
                        UserTransferHelper help = UserTransferHelper.getInstance(authUrl);
                        // Disabling also needs an internal token that says how the account was
                        // identified; with any other token type the callback does nothing.
                        if (authentication instanceof InternalAuthenticationGranter.InternalAuthenticationToken authenticationToken) {
                            // Stays null for an id type not handled below, which leads to the "not
                            // supported" log instead of an update call.
                            Long userId = null;
                            if (authenticationToken.getIdType() == InternalAuthenticationGranter.IdType.USER_ID) {
                                // For USER_ID the token id is the numeric id itself; a non-numeric
                                // id makes parseLong throw out of this callback.
                                userId = Long.parseLong(authenticationToken.getId());

                            } else if (authenticationToken.getIdType() == InternalAuthenticationGranter.IdType.USERNAME) {
                                // A username lookup that returns no user stops here with an error
                                // log and no update.
                                AuthUserDTO user = help.getUserByUsername(authenticationToken.getId()).getData();
                                if (user == null) {
                                    log.error("自动禁用账号失败，账号{}不存在", authenticationToken.getId());
                                    return;
                                }
                                userId = user.getId();
                            } else if (authenticationToken.getIdType() == InternalAuthenticationGranter.IdType.MOBILE) {

                                // The batch lookup is called with a one-element list, and the
                                // returned map is keyed by that same mobile. For example, a reply
                                // of {mobile: 42} gives userId 42. A non-empty map without that
                                // key leaves userId null.
                                Result<HashMap<String, Long>> result = help.getUserIdByMobile(List.of(authenticationToken.getId()));
                                if (result.getData() == null || result.getData().isEmpty()) {
                                    log.error("自动禁用账号失败，{}", result.getMsg());
                                    return;
                                }
                                userId = result.getData().get(authenticationToken.getId());
                            } else if (authenticationToken.getIdType() == InternalAuthenticationGranter.IdType.EMAIL) {

                                Result<HashMap<String, Long>> result = help.getUserIdByEmail(List.of(authenticationToken.getId()));
                                if (result.getData() == null || result.getData().isEmpty()) {
                                    log.error("自动禁用账号失败，{}", result.getMsg());
                                    return;
                                }
                                userId = result.getData().get(authenticationToken.getId());
                            }

                            if (userId != null) {
                                // Sends enabled = false for the resolved id. Only a reply whose
                                // success flag is explicitly FALSE is logged; a null flag counts
                                // as success.
                                final Result<Long> result = help.updateEnabled(userId, false);
                                if (Boolean.FALSE.equals(result.getSuccess())) {
                                    log.error("自动禁用账号失败：" + result.getMsg());
                                }
                            } else {
                                log.error("暂不支持自动禁用账号：" + authenticationToken.getIdType());
                            }
                        }
                    }
                }
            };
        }

        @Bean
        public AuthenticationCallable authenticationSaveLoginLog() {
            // The pool is created once, together with this bean, so log saving runs on it and not
            // on the request thread.
            ThreadPoolExecutor threadPool = ThreadPoolHolder.createThreadPool("casClient-login-log-", 2);
            LoginLogTransferHelper transferHelper = LoginLogTransferHelper.getInstance(sdkProperties.getAuthServer());
            return new AuthenticationCallable() {
                @Override
                public void onLogin(HttpServletRequest request, HttpServletResponse response, String token, Authentication authentication) throws IOException, ServletException {
                    // A null exception is what saveLog reads as a successful login.
                    saveLog(request, authentication, null);
                }

                @Override
                public void onLoginFailure(HttpServletRequest request, HttpServletResponse response, @Nullable Authentication authentication, AuthenticationException exception) {
                    saveLog(request, authentication, exception);
                }

                private void saveLog(final HttpServletRequest request
                        , final Authentication authentication
                        , final AuthenticationException exception) {
                    //自动登录的不算用户登录，忽略日志记录
                    final RedisRememberMeTokenRepository.CustomPersistentRememberMeToken rememberMeToken = (RedisRememberMeTokenRepository.CustomPersistentRememberMeToken) request.getAttribute("cloudtRememberMeToken");
                    // Requests carrying a remember-me token skip logging for both success and
                    // failure.
                    if (rememberMeToken != null) {
                        log.info("用户自动登录，忽略日志记录");
                        return;
                    }
                    // These attributes are expected to be set earlier in the request. A missing
                    // one becomes null in the log, and a value of another type fails the cast
                    // here.
                    final LocalDateTime loginTime = (LocalDateTime) request.getAttribute("cloudtLoginStartTime");
                    final String clientId = (String) request.getAttribute("cloudtClientId");
                    final Authentication authenticationOriginal = (Authentication) request.getAttribute("cloudtAuthenticationOriginal");
                    // 请求结束后不可再读取，在异步保存前取得
                    final String loginType = request.getParameter("login_type");
                    final String ip = request.getRemoteAddr();
                    final String realIp = ServletUtil.getClientIP(request);
                    final String userAgent = request.getHeader("User-Agent");
                    // Form parameters are copied now for the same reason as the fields above: the
                    // request must not be read from the pool thread.
                    final MultiValueMap<String, String> loginParams = HttpServletUtil.getFormParameters(request);
                    // The request thread returns without waiting for the save.
                    CompletableFuture.runAsync(() -> {
                        AuthLoginLogSaveDTO logDO = new AuthLoginLogSaveDTO();
                        // Failures may pass a null authentication, or one whose principal is not a
                        // GeneralUserDetails; in those cases user id and username stay unset.
                        if (authentication != null && authentication.getPrincipal() instanceof GeneralUserDetails) {
                            logDO.setUserId(((GeneralUserDetails) authentication.getPrincipal()).getUserId());
                            logDO.setUsername(((GeneralUserDetails) authentication.getPrincipal()).getUsername());
                        }
                        logDO.setClientId(clientId);
                        // The principal text comes from the original authentication stored on the
                        // request, so it is recorded whether or not a user was resolved.
                        logDO.setPrincipal(authenticationOriginal == null ? null : authenticationOriginal.getName());
                        logDO.setLoginTime(loginTime);
                        logDO.setSuccess(exception == null);
                        logDO.setLoginType(loginType);
                        logDO.setIp(ip);
                        logDO.setRealIp(realIp);
                        logDO.setUserAgent(userAgent);
                        logDO.setLoginParams(loginParams);
                        if (exception != null) {
                            // A blank exception message falls back to a fixed text, and the full
                            // stack trace is stored next to it.
                            logDO.setLoginResult(CharSequenceUtil.blankToDefault(exception.getMessage(), "认证失败"));
                            logDO.setExceptionMsg(ThrowableUtil.stackTraceToString(exception));
                        } else {
                            logDO.setLoginResult("登录成功");
                        }
                        transferHelper.saveLog(logDO);
                    }, threadPool).whenComplete((res, e) -> {
                        if (e != null) {
                            log.error("保存登录日志异常", e);
                        }
                    });
                }
            };
        }

        @Bean
        public TokenPropertiesProvider casTokenPropertiesProvider(AuthorizationProperties authorizationProperties) {
            // Builds the provider from the general authorization properties plus the SDK settings.
            return new CasTokenPropertiesProvider(authorizationProperties, sdkProperties);
        }

        /**
         * Without a RedisHelper bean, this config registers no AuthorizeCacheable.
         */
        @Bean
        @ConditionalOnBean(RedisHelper.class)
        public AuthorizeCacheable authorizeCacheableRedis(RedisHelper redisHelper) {

            return new AuthorizeCacheable() {

                // Keys join this prefix and the request id; for example, reqId "abc" is stored
                // under "cas:authorize:abc".
                private static final String KEY_PREFIX = "cas:authorize:";

                @Override
                public void setCache(String reqId, AuthorizeDTO authorizeDTO) {
                    try {
                        // Entries expire after 7 days. Any Redis failure is rethrown as
                        // IllegalStateException, so the login flow fails instead of going on
                        // without cached data.
                        redisHelper.execute(redisUtils -> redisUtils.set(KEY_PREFIX + reqId, authorizeDTO, 7, TimeUnit.DAYS));
                    } catch (Exception e) {
                        throw new IllegalStateException("登录异常", e);
                    }
                }

                @Override
                public AuthorizeDTO get(String reqId) {
                    try {
                        // The stored value is cast back to AuthorizeDTO; a read failure is wrapped
                        // the same way as in setCache.
                        return redisHelper.execute(redisUtils -> (AuthorizeDTO) redisUtils.get(KEY_PREFIX + reqId));
                    } catch (Exception e) {
                        throw new IllegalStateException("登录异常", e);
                    }
                }
            };
        }

        @Bean
        public CredentialCheckable credentialCheckableCasClient() {
            return new CredentialCheckable() {

                // Built once per bean instance from the auth-server address and reused for every
                // check.
                private final UserTransferHelper userTransferHelper = UserTransferHelper.getInstance(sdkProperties.getAuthServer());

                @Override
                public <T extends AbstractCustomAuthenticationToken<T>> boolean needCheck(T authenticationToken, GeneralUserDetails userDetails) {
                    String pwd = (String) authenticationToken.getCredentials();
                    // A blank password is rejected before any remote call is made.
                    if (CharSequenceUtil.isBlank(pwd)) {
                        throw new BadCredentialsException("账号或密码不正确");
                    }
                    Long casUserId = userDetails.getUser().getCasUserId();
                    // Accounts without a server user id are checked locally only.
                    if (casUserId == null) {
                        log.info("未向CAS同步的账号，走本地密码校验");
                        return true;
                    }
                    // Any success flag other than TRUE, including null, fails the login with the
                    // server's message.
                    Result<UserDetailExtendDTO> validateUserResult = userTransferHelper.validateLogin(casUserId, pwd);
                    if (!Boolean.TRUE.equals(validateUserResult.getSuccess())) {
                        throw new AuthorizationException(validateUserResult.getMsg());
                    }

                    // The server's extended details are published as a request attribute, so this
                    // check must run inside a servlet request; with no current request it fails
                    // the assertion.
                    HttpServletRequest request = HttpServletUtil.currentRequest();
                    Assert.notNull(request, "请求为空");
                    request.setAttribute("cloudtAuthUserDetailExtend", validateUserResult.getData());
                    SysUserDTO user = userDetails.getUser();
                    // Enabled can only be lowered: a locally disabled user stays disabled even if
                    // the server says enabled. For example, local true with server null becomes
                    // false.
                    if(Boolean.TRUE.equals(user.getEnabled())){
                        user.setEnabled(Boolean.TRUE.equals(validateUserResult.getData().getEnabled()));
                    }
                    // Locked is overwritten from the server, with null read as false; expiry time
                    // and the reset flag are copied as they are, nulls included.
                    user.setLocked(Boolean.TRUE.equals(validateUserResult.getData().getLocked()));
                    user.setPwdExpiredTime(validateUserResult.getData().getPwdExpiredTime());
                    user.setNeedReset(validateUserResult.getData().getNeedReset());
                    return false;
                }
            };
        }
    }


}
