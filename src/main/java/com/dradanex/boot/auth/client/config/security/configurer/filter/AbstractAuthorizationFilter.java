/*
 * Authenticates each request once. A subclass's obtain pulls a token from the request, and the
 * token, with request details attached, goes to the authentication manager. On success a fresh
 * security context holding the result is put in the holder and the repository before the rest of
 * the chain runs. The holder is cleared afterwards in every case. If extracting the token fails,
 * the entry point answers; if the manager rejects the token, the failure handler answers; if there
 * is no token, the request passes through unauthenticated.
 */
package com.dradanex.boot.auth.client.config.security.configurer.filter;

import com.dradanex.boot.auth.client.config.security.handler.DefaultAuthenticationEntryPointHandler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 类似{@link org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter}处理过程，
 * 包括认证结果校验：认证成功则向SecurityContextHolder中记录认证结果，认证失败返回错误信息
 */
public abstract class AbstractAuthorizationFilter<T extends AbstractAuthenticationToken> extends OncePerRequestFilter {
    private static final Logger log = LogManager.getLogger(AbstractAuthorizationFilter.class);

    private AuthenticationManager authenticationManager;

    /**
     * Built with a null argument. It answers token-extraction failures directly, and rejected
     * tokens through the default failure handler.
     */
    private AuthenticationEntryPoint authenticationEntryPoint = new DefaultAuthenticationEntryPointHandler(null);

    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
            new WebAuthenticationDetailsSource();

    /**
     * With the null repository the context lives only in the holder for this request and is not
     * kept between requests, unless a caller sets another repository.
     */
    private SecurityContextRepository securityContextRepository = new NullSecurityContextRepository();

    /**
     * AuthenticationServiceException means the manager could not do its work rather than rejecting
     * the credentials. It is rethrown, so it propagates out of the filter; every other failure is
     * answered by the entry point.
     */
    private AuthenticationFailureHandler authenticationFailureHandler = (request, response, exception) -> {
        if(exception instanceof AuthenticationServiceException){
            throw exception;
        }else{
            this.authenticationEntryPoint.commence(request, response, exception);
        }
    };

    public AbstractAuthorizationFilter(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * 获取{@link AbstractAuthenticationToken}
     *
     * @param request 请求
     * @return {@link AbstractAuthenticationToken}
     * @throws AuthenticationException 鉴权异常
     */
    protected abstract T obtain(HttpServletRequest request) throws AuthenticationException;

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        T authenticationToken = null;
        try {
            // A null result means the request carries no credentials for this filter; an exception
            // means credentials were present but could not be read.
            authenticationToken = this.obtain(request);
        } catch (AuthenticationException e) {
            log.error("解析AuthenticationToken异常：", e);
            // The chain is not continued, so the entry point's response is the final answer for
            // this request.
            this.authenticationEntryPoint.commence(request, response, e);
            return;
        }

        if (authenticationToken == null) {
            log.trace("{}未解析出有效AuthenticationToken", request.getRequestURI());
            // Without a token the context is left untouched, and later filters or access rules
            // decide.
            filterChain.doFilter(request, response);
            return;
        }

        // Details are attached before authenticate, so providers and the returned Authentication
        // can read them.
        authenticationToken.setDetails(this.authenticationDetailsSource.buildDetails(request));
        //用户认证
        try {
            Authentication authenticationResult = this.authenticationManager.authenticate(authenticationToken);

            // A new empty context is filled and installed instead of changing the current one in
            // place.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            this.securityContextRepository.saveContext(context, request, response);
            log.debug("设置当前认证用户：{}", authenticationResult::getName);

            // The chain runs inside the try, so downstream code sees the authenticated user. Any
            // AuthenticationException thrown further down the chain is also caught below and sent
            // to the failure handler.
            filterChain.doFilter(request, response);
        } catch (AuthenticationException failed) {
            if (log.isDebugEnabled()) {
                log.debug("用户认证失败：{}", authenticationToken);
            }
            this.authenticationFailureHandler.onAuthenticationFailure(request, response, failed);
        } finally {
            // Clearing in finally stops this user's context from staying on the thread after the
            // request, even when the chain throws.
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public void afterPropertiesSet() throws ServletException {
        // A null manager would otherwise only fail at the first request that carries a token.
        Assert.notNull(this.authenticationManager, "authenticationManager不能为空");
        super.afterPropertiesSet();
    }

    public void setAuthenticationManager(@NonNull AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setAuthenticationEntryPoint(@NonNull AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    public void setAuthenticationDetailsSource(@NonNull AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    public void setSecurityContextRepository(SecurityContextRepository securityContextRepository) {
        this.securityContextRepository = securityContextRepository;
    }

    public void setAuthenticationFailureHandler(AuthenticationFailureHandler authenticationFailureHandler) {
        this.authenticationFailureHandler = authenticationFailureHandler;
    }
}
