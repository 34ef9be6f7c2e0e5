/*
 * Servlet filter that authenticates POST login requests for several login types. Tokens registered
 * with addAuthenticationTokenConvert serve as templates, keyed by their login type.
 * attemptAuthentication picks the template named by the login_type parameter, has it convert the
 * request into a token, and attaches request details. It stores the token and a start time as
 * request attributes, runs any AuthenticateBeforeHandler beans, clears the security context, and
 * passes the token to the authentication manager. Failures are logged and then go to the
 * configured remember-me services and failure handler.
 */
package com.dradanex.boot.auth.provider.security.grant;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.client.common.AuthenticateBeforeHandler;
import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class CustomGrantAuthenticationFilter extends AbstractAuthenticationProcessingFilter {
    /**
     * Used by the no-argument constructor; only POST requests to this path are authenticated, and
     * other requests continue down the chain.
     */
    public static final String DEFAULT_FILTER_PROCESS_URI = "/oauth/login";

    // key为登录类型
    private final Map<String, AbstractCustomAuthenticationToken<?>> authenticationTokenMap = new HashMap<>();

    /**
     * Loaded lazily from the Spring context on first use, then cached.
     */
    private List<AuthenticateBeforeHandler> authenticateBeforeHandlers;

    public CustomGrantAuthenticationFilter() {
        this(DEFAULT_FILTER_PROCESS_URI);
    }

    public CustomGrantAuthenticationFilter(String defaultFilterProcessesUrl) {
        super(new AntPathRequestMatcher(defaultFilterProcessesUrl, HttpMethod.POST.name()));
    }

    /**
     * 添加认证Token类型，并要求认证Token的loginType必须不为空
     *
     * @param authenticationToken 认证Token类
     */
    public <T extends AbstractCustomAuthenticationToken> void addAuthenticationTokenConvert(T authenticationToken) {
        // The key is loginType.getType(). Registering a second token with the same type replaces
        // the first one.
        LoginType loginType = authenticationToken.loginType();
        Assert.notNull(loginType, authenticationToken.getClass().getName() + "的loginType为空");
        authenticationTokenMap.put(loginType.getType(), authenticationToken);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        // Records when the login attempt began, for use further on in the same request.
        request.setAttribute("cloudtLoginStartTime", LocalDateTime.now());

        String loginType = request.getParameter("login_type");
        // A missing or blank login_type fails before any token lookup.
        if(!StringUtils.hasText(loginType)) {
            throw new AuthenticationServiceException("未知登录类型");
        }
        // Exact string match against the registered type keys; an unregistered value fails with
        // "不支持的登录类型".
        AbstractCustomAuthenticationToken<?> authenticationToken = authenticationTokenMap.get(loginType);
        if(authenticationToken == null) {
            throw new AuthenticationServiceException("不支持的登录类型");
        }

        // 参数转换为AbstractCustomAuthenticationToken
        AbstractCustomAuthenticationToken<?> authentication = authenticationToken.convert(request);
        // Details must be set before authenticate, since the provider copies them into the success
        // token.
        setDetails(request, authentication);

        //存储原始认证信息
        request.setAttribute("cloudtAuthenticationOriginal", authentication);

        // 认证前处理
        beforeAuthenticate(request, response);

        // 认证
        return this.getAuthenticationManager().authenticate(authentication);
    }

    /**
     * Replaces the parent's failure handling: it logs, tells the remember-me services the login
     * failed, then hands the exception to the failure handler.
     */
    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              AuthenticationException failed) throws IOException, ServletException {
        logger.trace("Failed to process authentication request", failed);
        logger.trace("Cleared SecurityContextHolder");
        logger.trace("Handling authentication failure");
        logger.info("认证不通过");
        getRememberMeServices().loginFail(request, response);
        getFailureHandler().onAuthenticationFailure(request, response, failed);
    }

    private void setDetails(HttpServletRequest request, AbstractAuthenticationToken authentication) {
        // Uses the parent filter's authenticationDetailsSource, which by default builds
        // WebAuthenticationDetails from the request.
        authentication.setDetails(this.authenticationDetailsSource.buildDetails(request));
    }

    private List<AuthenticateBeforeHandler> getAuthenticateBeforeHandlers() {
        // The bean list is read once and reused for every request, even when it is empty, so beans
        // registered later are not picked up.
        if (authenticateBeforeHandlers == null) {
            authenticateBeforeHandlers = SpringContextHolder.getObjectProvider(AuthenticateBeforeHandler.class).stream().collect(Collectors.toList());
        }
        return authenticateBeforeHandlers;
    }

    private void beforeAuthenticate(HttpServletRequest request, HttpServletResponse response) {
        // A non-blank client_id is copied into a request attribute before the handlers run, so
        // they can read it.
        String clientId = request.getParameter("client_id");
        if (CharSequenceUtil.isNotBlank(clientId)) {
            request.setAttribute("cloudtClientId", clientId);
        }

        if (CollUtil.isNotEmpty(getAuthenticateBeforeHandlers())) {
            // 认证前处理
            for (AuthenticateBeforeHandler authenticateBeforeHandler : getAuthenticateBeforeHandlers()) {
                // Handlers run in list order. One that throws stops the attempt before the context
                // is cleared and before authentication.
                authenticateBeforeHandler.handle(request, response);
            }
        }
        // 清除认证信息
        SecurityContextHolder.clearContext();
    }
}
