/*
 * Calls an authorization server over HTTP to exchange a ticket for user info, to issue a ticket
 * for an account and to revoke a ticket, and calls a client system to log it out. Each method
 * builds its URL from a base address with trailing slashes stripped, then appends a path and query
 * parameters by string concatenation. Ticket exchange and ticket generation return the data of the
 * Result body when the response is 2xx and has a body, return null otherwise, and rethrow any
 * exception as IllegalStateException. Revocation and client logout only log the outcome and
 * swallow failures.
 */
package com.dradanex.boot.auth.util;

import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.boot.util.RestTemplateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestTemplate;

public class AuthorizationServerHelper {
    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationServerHelper.class);

    private final RestTemplate restTemplate;

    private AuthorizationServerHelper() {
        this.restTemplate = RestTemplateFactory.instance();
    }

    /**
     * Each call constructs a new helper, which takes its own RestTemplate from
     * RestTemplateFactory.
     */
    public static AuthorizationServerHelper getInstance() {
        return new AuthorizationServerHelper();
    }

    @Nullable
    public UserInfoDTO ticket2UserInfo(String authServer, String ticket) {
        String url = normalizeUrl(authServer) + "/oauth/sso/userInfo?ticket=" + ticket;
        try {
            ResponseEntity<Result<UserInfoDTO>> resp = restTemplate.exchange(url,
                    HttpMethod.GET,
                    null,
                    new ParameterizedTypeReference<Result<UserInfoDTO>>() {
                    });

            // The body is checked before getData is called. A success can still return null when
            // the Result carries no data.
            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                return resp.getBody().getData();
            }
            LOG.error("ticket换取用户信息结果：{}，{}", resp.getStatusCode(), resp.getBody());
            return null;
        } catch (Exception e) {
            LOG.error("请求路径：{}", url);
            LOG.error("ticket换取用户信息异常：", e);
            // Only thrown exceptions reach here. The unsuccessful-response path above returns null
            // without throwing.
            throw new IllegalStateException("请求认证服务器失败", e);
        }
    }

    public String generateTicket(String authServer, String account, String accountType) {
        // For authServer "srv//", account "u" and accountType "t", the URL becomes
        // "srv/oauth/sso/ticket?account_type=t&account=u".
        String url = normalizeUrl(authServer) + "/oauth/sso/ticket?account_type=" + accountType + "&account=" + account;
        try {
            ResponseEntity<Result<String>> resp = restTemplate.exchange(url,
                    HttpMethod.GET,
                    null,
                    new ParameterizedTypeReference<Result<String>>() {
                    });

            if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
                return resp.getBody().getData();
            }
            LOG.info("ticket生成结果：{}，{}", resp.getStatusCode(), resp.getBody());
            return null;
        } catch (Exception e) {
            LOG.error("生成ticket路径：{}", url);
            LOG.error("生成ticket异常：", e);
            throw new IllegalStateException("生成ticket失败", e);
        }
    }

    public void revokeTicket(String authServer, String ticket) {
        String url = normalizeUrl(authServer) + "/oauth/sso/revoke?ticket=" + ticket;
        try {
            ResponseEntity<Result<String>> resp = restTemplate.exchange(url,
                    HttpMethod.DELETE,
                    null,
                    new ParameterizedTypeReference<Result<String>>() {
                    });

            // The response body is not inspected, so a server-side refusal is visible only in this
            // log line.
            LOG.info("ticket注销结果：{}，{}", resp.getStatusCode(), resp.getBody());
        } catch (Exception e) {
            LOG.error("注销路径：{}", url);
            LOG.error("ticket注销异常：", e);
        }
    }

    /**
     * The separator depends on uri: "/logout" gives "/logout?ticket=…", while "/logout?a=1" gives
     * "/logout?a=1&ticket=…". A null uri fails while building the URL, before the try, so that
     * exception reaches the caller.
     */
    public void clientLogout(String clientAddress, String uri, String ticket) {
        // 注销子系统
        String url = normalizeUrl(clientAddress) + uri + (uri.contains("?") ? "&" : "?") + "ticket=" + ticket;
        try {
            ResponseEntity<String> resp = restTemplate.exchange(url,
                    HttpMethod.DELETE,
                    null,
                    new ParameterizedTypeReference<String>() {
                    });

            LOG.info("client注销结果：{}，{}", resp.getStatusCode(), resp.getBody());
        } catch (Exception e) {
            LOG.error("client注销路径：{}", url);
            LOG.error("client注销异常：", e);
        }
    }

    /**
     * Strips every trailing slash, not just one: "x///" becomes "x", and "/" becomes the empty
     * string.
     */
    private String normalizeUrl(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
