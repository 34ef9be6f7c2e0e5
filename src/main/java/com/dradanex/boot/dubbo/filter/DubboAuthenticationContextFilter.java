/*
 * Carries the caller's login across Dubbo calls. On the consumer side it copies the user id,
 * username, tenant id and token from the security context into RPC attachments. On the provider
 * side it decodes the received token and installs a JwtAuthenticationToken in
 * SecurityContextHolder for the call. invoke chooses the side for each call, and on the provider
 * side it clears the context afterwards.
 */
package com.dradanex.boot.dubbo.filter;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Collections;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.slf4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * DUBBO授权校验信息传输
 * <p>
 * 提供方可使用 {@link SecurityContextUtil} 或 {@link SecurityContextHolder} 获取认证信息
 */
@Activate(group = {"consumer", "provider"}, order = Integer.MAX_VALUE)
public class DubboAuthenticationContextFilter implements Filter {
    private static final Logger logger = CloudtBootLoggerFactory.RPC_DUBBO.getLogger(DubboAuthenticationContextFilter.class);

    /**
     * JWT解码器
     */
    private JwtDecoder jwtDecoder;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) {
        RpcContext rpcContext = RpcContext.getServiceContext();
        //非dubbo请求，继续调用
        if (rpcContext.getUrl() == null) {
            return invoker.invoke(invocation);
        }
        try {
            if (rpcContext.isConsumerSide()) {
                transportAuthentication(rpcContext);
            } else {
                obtainAuthentication(rpcContext);
            }
            return invoker.invoke(invocation);
        } catch (Exception e) {
            // Only the message is logged. The same exception is rethrown, so a rejected token or a
            // failed call still reaches the caller unchanged.
            logger.error("DubboAuditFilter 异常:" + e.getMessage());
            throw e;
        } finally {
            // This runs even when decoding failed or no token arrived, so a provider thread never
            // carries one request's login into the next.
            if (rpcContext.isProviderSide()) {
                SecurityContextHolder.clearContext();
            }
        }
    }

    private void transportAuthentication(RpcContext rpcContext) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null || user.getUser() == null) {
            logger.warn("调用dubbo时传递用户信息失败，未获取到当前用户信息");
            return;
        }
        if (user.getUser() != null) {
            rpcContext.setObjectAttachment("current_user_id", user.getUser().getId().toString());
            rpcContext.setObjectAttachment("current_user_name", user.getUser().getUsername());
            //传递租户信息
            if (user.getTenant() != null) {
                rpcContext.setObjectAttachment("X-Tenant-Id", user.getTenant().getId().toString());
            }
            String token = SecurityContextUtil.currentToken();
            if (StringUtils.hasText(token)) {
                // The provider side of this filter reads back only this token attachment. The id,
                // name and tenant id are sent but not read here.
                rpcContext.setAttachment("current_auth_token", token);
            }
        }
    }

    private void obtainAuthentication(RpcContext rpcContext) {
        String token = rpcContext.getAttachment("current_auth_token");
        if (!StringUtils.hasText(token)) {
            return;
        }
        // The decoder is looked up once from the Spring context and then kept in the field. If
        // none exists, the assertion throws before any decoding.
        if (jwtDecoder == null) {
            jwtDecoder = SpringContextHolder.getBean(JwtDecoder.class);
            Assert.notNull(jwtDecoder, "解析token失败，jwtDecoder不存在");
        }
        // If the decoder rejects the token, decode throws, and invoke logs and rethrows the
        // exception without calling the service.
        Jwt jwt = jwtDecoder.decode(token);
        //转化成spring security认证实体
        JwtAuthenticationToken authenticationToken = new JwtAuthenticationToken(jwt, Collections.emptyList());
        // The JWT becomes the authentication with an empty authority list, so provider-side
        // authority checks see no granted authorities.
        SecurityContextHolder.getContext().setAuthentication(authenticationToken);
    }
}
