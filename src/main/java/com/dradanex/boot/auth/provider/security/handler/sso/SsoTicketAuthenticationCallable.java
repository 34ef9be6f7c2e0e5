/*
 * Writes a single sign-on ticket to the response on login and removes it on logout. On login the
 * principal must be a GeneralUserDetails and cookie domains must be configured. In server mode the
 * ticket is generated locally; otherwise it is requested from the auth server for the user's
 * account. Either way it is saved through the TicketResolver. On logout the ticket read from the
 * request is cleared at once, while removing it and sending a revoke call to every configured
 * client address runs in a background task.
 */
package com.dradanex.boot.auth.provider.security.handler.sso;

import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.provider.security.generator.ticket.TicketGenerator;
import com.dradanex.boot.auth.sso.TicketResolver;
import com.dradanex.boot.auth.util.AuthorizationServerHelper;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 登录、注销处理单点登录ticket的操作
 */
public class SsoTicketAuthenticationCallable implements AuthenticationCallable {

    private final static Logger log = LogManager.getLogger(SsoTicketAuthenticationCallable.class);

    private final AuthorizationSdkProperties sdkProperties;
    private final TicketGenerator ticketGenerator;
    private final TicketResolver ticketResolver;

    /**
     * Shared helper used both to request tickets in client mode and to call each client's logout
     * endpoint.
     */
    private final AuthorizationServerHelper authorizationServerHelper = AuthorizationServerHelper.getInstance();

    public SsoTicketAuthenticationCallable(AuthorizationSdkProperties sdkProperties, TicketGenerator ticketGenerator,
                                           TicketResolver ticketResolver) {
        this.sdkProperties = sdkProperties;
        this.ticketGenerator = ticketGenerator;
        this.ticketResolver = ticketResolver;
    }

    @Override
    public void onLogin(HttpServletRequest request, HttpServletResponse response, String token, Authentication authentication)
            throws IOException, ServletException {
        // Without a response there is nowhere to write the ticket, so login continues with no
        // ticket.
        if (response == null) {
            return;
        }
        // Principals of any other type get no ticket.
        if (authentication.getPrincipal() instanceof GeneralUserDetails) {
            writeTicket(request, response, (GeneralUserDetails) authentication.getPrincipal());
        }
    }

    public void onLogout(HttpServletRequest request, HttpServletResponse response, String token, Object principal) {
        // With no ticket in the request there is nothing to revoke, so clearing and the remote
        // logout are both skipped.
        String ticket = ticketResolver.obtain(request);
        if(!StringUtils.hasText(ticket)){
            log.info("没有单点登录ticket");
            return;
        }
        // 删除cookie中的ticket
        ticketResolver.clear(request, response);
        // 进行单点注销
        CompletableFuture.runAsync(() -> {
            // runAsync with no executor runs on the common ForkJoinPool, so logout returns before
            // removal and client notification finish, and their failures are only logged.
            try {
                // Failure here is caught so the client revoke calls are still attempted.
                ticketGenerator.remove(ticket);
            } catch (Exception e) {
                log.error("ticket删除异常", e);
            }
            if(CollectionUtils.isEmpty(sdkProperties.getSso().getClientAddress())){
                log.warn("未配置单点登录客户端，无法注销客户端");
                return;
            }
            // Each client gets the revoke endpoint with "?server=true" appended plus the ticket;
            // one failing client does not stop the rest.
            for (String clientAddress : sdkProperties.getSso().getClientAddress()) {
                try {
                    authorizationServerHelper.clientLogout(clientAddress,
                            sdkProperties.getSso().getAuthorizeRevokeEndpoint()+"?server=true", ticket);
                } catch (Exception e){
                    log.error("SSO调用客户端注销异常：", e);
                }
            }
        });
    }

    /**
     * 将ticket写入cookie
     */
    private void writeTicket(HttpServletRequest request, HttpServletResponse response, GeneralUserDetails user) {
        // With no cookie domains no ticket is produced at all, in server or client mode.
        Set<String> domains = sdkProperties.getSso().getCookieDomains();
        if (CollectionUtils.isEmpty(domains)) {
            log.warn("未配置域名，无需生成单点登录ticket写入cookie");
            return;
        }
        String ticket = null;
        // 如果是服务端，则生成ticket
        if (sdkProperties.getServer()) {
            // Server mode builds the ticket from the user's SysUserDTO.
            ticket = ticketGenerator.generate(user.getUser());
        } else { // 如果是单点登录客户端，则调用单点登录服务端或SSO服务端 生成ticket接口进行请求
            String account = getAccount(user);
            // Assert.hasText throws IllegalArgumentException on a blank account, for example with
            // the EMAIL type and a user who has no email, which aborts this login callback.
            Assert.hasText(account, "账号为空");
            ticket = authorizationServerHelper.generateTicket(sdkProperties.getAuthServer(), account,
                    sdkProperties.getSso().getAccountType().name());
        }
        // An empty ticket from either path means nothing is saved.
        if (!StringUtils.hasText(ticket)) {
            log.info("未生成ticket，用户：{}", user.getUsername());
            return;
        }
        // The ticket value is masked in the log.
        log.info("用户{}登录，ticket：{},将写入cookie", user.getUsername(), "******");
        ticketResolver.save(request, response, ticket);
    }

    /**
     * 按配置的账号类型获取单点登录使用的账号
     */
    private String getAccount(GeneralUserDetails userDetails) {
        SysUserDTO user = userDetails.getUser();
        // USER_ID uses the id's string form, for example 42 becomes "42"; any other unlisted type
        // falls back to the username.
        switch (sdkProperties.getSso().getAccountType()) {
            case USER_ID:
                return user.getId().toString();
            case USER_NAME:
                return user.getUsername();
            case EMAIL:
                return user.getEmail();
            case MOBILE:
                return user.getMobile();
            default:
                return user.getUsername();
        }
    }
}
