/*
 * Client for account operations on the central identity-authentication service. Each public method
 * checks its arguments, logs, and makes one HTTP call through the exchange methods inherited from
 * BaseTransferHelper, then returns the decoded Result. Methods that change account state call
 * clearCache first and then remoteExchange. Single-account lookups and password checks go through
 * remoteExchangeCacheable instead. One process-wide instance is handed out by getInstance.
 * Password updates read the calling thread's Spring Security context to tag the change as an
 * in-session update or a retrieval.
 */
package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.cas.common.PwdRecordTypeEnum;
import com.dradanex.boot.auth.cas.model.AuthClientUserDTO;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;
import com.dradanex.boot.auth.cas.model.AuthUserQueryDTO;
import com.dradanex.boot.auth.cas.model.LockedInfoDTO;
import com.dradanex.boot.auth.cas.model.UserDetailExtendDTO;
import com.dradanex.boot.auth.cas.model.pwd.AuthPwdUpdateDTO;
import com.dradanex.boot.auth.model.Result;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

public class UserTransferHelper extends BaseTransferHelper {

    private static final Logger LOG = LoggerFactory.getLogger(UserTransferHelper.class);

    /**
     * Private so that instances can only come from getInstance.
     */
    private UserTransferHelper(String authServer) {
        super(authServer);
    }

    /**
     * Null until the first getInstance call, then set once and never reset in this class.
     */
    private static UserTransferHelper transferHelper = null;

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test under the lock stops two threads that both saw null from each building one.
     * authServer only matters on the call that creates the instance. For example, calling with
     * server A and later with server B returns the helper built for A both times.
     */
    public static UserTransferHelper getInstance(@NotBlank String authServer) {
        if (transferHelper == null) {
            synchronized (UserTransferHelper.class) {
                if (transferHelper == null) {
                    transferHelper = new UserTransferHelper(authServer);
                }
            }
        }
        return transferHelper;
    }

    public Result<Long> upsertUser(@NotNull AuthUserDTO userInfo) {
        // Assert throws IllegalArgumentException here, before any logging, cache clear or remote
        // call happens.
        Assert.notNull(userInfo, "账号信息为空");

        LOG.info("向统一身份认证中心同步账号：{}", userInfo.getUsername());

        // The cache is cleared before the write is sent, so the clear happens even when the remote
        // call fails afterwards.
        super.clearCache();
        // The caller's DTO is modified in place, and an updater the caller already set is kept.
        if (userInfo.getUpdaterInfo() == null) {
            userInfo.setUpdaterInfo(super.createUpdaterInfo());
        }

        return this.remoteExchange("/rpc/cloudt/authorization/user/upsertUser",
                HttpMethod.POST,
                new HttpEntity<>(userInfo),
                new TypeReference<Result<Long>>() {
                });
    }

    /**
     * The list travels as the JSON body, while rollBackAllOnException is forwarded to the server
     * as a query flag.
     */
    public Result<HashMap<String, Long>> upsertUserBatch(boolean rollBackAllOnException, @NotEmpty List<AuthUserDTO> userInfoList) {
        Assert.notEmpty(userInfoList, "账号信息为空");

        LOG.info("向统一身份认证中心同步账号：{}", userInfoList.stream().map(AuthUserDTO::getUsername).collect(Collectors.toList()));

        super.clearCache();
        // Each entry that lacks updater info gets its own createUpdaterInfo result, and entries
        // that already have one are left as they are.
        for (AuthUserDTO authUserDTO : userInfoList) {
            if (authUserDTO.getUpdaterInfo() == null) {
                authUserDTO.setUpdaterInfo(super.createUpdaterInfo());
            }
        }

        // The trailing argument fills the {rollBackAllOnException} placeholder, so passing true
        // produces ...batch?rollBackAllOnException=true.
        return this.remoteExchange("/rpc/cloudt/authorization/user/upsertUser/batch?rollBackAllOnException={rollBackAllOnException}",
                HttpMethod.POST,
                new HttpEntity<>(userInfoList),
                new TypeReference<Result<HashMap<String, Long>>>() {
                },
                rollBackAllOnException);
    }

    public Result<Long> updateEnabled(long userId, boolean enabled) {
        LOG.info("向统一身份认证中心同步账号状态：{}, {}", userId, enabled);

        super.clearCache();
        // No request body is sent; userId and enabled fill the query placeholders in the order
        // they are passed.
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/enabled?userId={userId}&enabled={enabled}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId, enabled);
    }

    public Result<Long> unLock(long userId) {
        LOG.info("向统一身份认证中心解锁账号：{}", userId);

        super.clearCache();
        return this.remoteExchange("/rpc/cloudt/authorization/user/unLock?userId={userId}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId);
    }

    public Result<LockedInfoDTO> getLockInfo(long userId) {
        LOG.info("向统一身份认证中心获取锁定信息：{}", userId);

        // Read-only call, so it skips clearCache, and it uses remoteExchange rather than the
        // cacheable variant.
        return this.remoteExchange("/rpc/cloudt/authorization/user/lockInfo?userId={userId}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<LockedInfoDTO>>() {
                },
                userId);
    }

    /**
     * 账号密码更新
     * 1.[更新密码]：需要已登录与鉴权
     * 2.[找回密码]：需要未登录
     * @Deprecated 3.2.5起使用 #updatePwd
     */
    @Deprecated(forRemoval = true, since = "3.2.5")
    public Result<Long> updatePassword(long userId, @NotBlank String pd) {
        Assert.hasText(pd, "密码为空");

        LOG.info("向统一身份认证中心同步账号密码：{}", userId);

        super.clearCache();
        AuthPwdUpdateDTO updateDTO = new AuthPwdUpdateDTO();
        updateDTO.setUserId(userId);
        updateDTO.setPassword(pd);
        // Unlike updatePwd, the updater info and update type are always derived here and never
        // taken from the caller.
        updateDTO.setUpdaterInfo(super.createUpdaterInfo());
        updateDTO.setUpdateType(detectePwdRecordTypeEnum());
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/pwd/v1",
                HttpMethod.PUT,
                new HttpEntity<>(updateDTO),
                new TypeReference<Result<Long>>() {
                });
    }

    /**
     * 账号密码更新
     * 1.[更新密码]：需要已登录与鉴权
     * 2.[找回密码]：需要未登录
     */
    public Result<Long> updatePwd(AuthPwdUpdateDTO updateDTO) {
        Assert.notNull(updateDTO, "密码信息为空");
        Assert.notNull(updateDTO.getUserId(), "密码为空");
        // The password must contain non-whitespace text, while userId only has to be non-null.
        Assert.hasText(updateDTO.getPassword(), "密码为空");
        LOG.info("向统一身份认证中心同步账号密码：{}", updateDTO.getUserId());
        super.clearCache();
        // Only missing fields are filled in, so values the caller set on updateDTO win.
        if(updateDTO.getUpdaterInfo() == null) {
            updateDTO.setUpdaterInfo(super.createUpdaterInfo());
        }
        if(updateDTO.getUpdateType() == null) {
            // Falls back to the security context, so a reset flow running without a login gets
            // RETRIEVE.
            updateDTO.setUpdateType(detectePwdRecordTypeEnum());
        }
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/pwd/v1",
                HttpMethod.PUT,
                new HttpEntity<>(updateDTO),
                new TypeReference<Result<Long>>() {
                });
    }

    public Result<Boolean> validatePwd(Long userId, String pwd, String pwdNew) {
        LOG.info("向统一身份认证中心校验密码：{}", userId);
        // The current and new passwords both go as query parameters, and the check neither clears
        // nor bypasses the cacheable exchange.
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/validate/pwd?userId={userId}&pwd={pwd}&pwdNew={pwdNew}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<Boolean>>() {
                },
                userId, pwd, pwdNew);
    }

    public Result<Boolean> validatePwd(Long userId, String pwd) {
        LOG.info("向统一身份认证中心校验密码：{}", userId);
        // The two-argument variant targets the v1 endpoint and sends no new password.
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/validate/pwd/v1?userId={userId}&pwd={pwd}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<Boolean>>() {
                },
                userId, pwd);
    }

    public Result<Long> updateMobile(long userId, String mobile) {
        LOG.info("向统一身份认证中心同步手机号：{}, {}", userId, mobile);

        super.clearCache();
        // The endpoint's parameter is named id; userId fills it because the arguments bind to
        // placeholders in order.
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/mobile?id={id}&mobile={mobile}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId, mobile);
    }

    public Result<Long> updateEmail(long userId, String email) {
        LOG.info("向统一身份认证中心同步邮箱：{}, {}", userId, email);

        super.clearCache();
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/email?id={id}&email={email}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId, email);
    }

    public Result<Long> updateExpiredTime(long userId, @NotBlank String expiredTime) {
        // expiredTime is not parsed or format-checked here; the text is forwarded as-is.
        Assert.hasText(expiredTime, "过期时间为空");

        LOG.info("向统一身份认证中心同步账号过期时间：{}, {}", userId, expiredTime);

        super.clearCache();
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/expiredTime?userId={userId}&expiredTime={expiredTime}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId, expiredTime);
    }

    public Result<Long> updatePwdExpiredTime(long userId, String expiredTime) {
        // Blank text is rejected by Assert before the cache is cleared or anything is logged.
        Assert.hasText(expiredTime, "过期时间为空");

        LOG.info("向统一身份认证中心同步密码过期时间：{}, {}", userId, expiredTime);

        super.clearCache();
        return this.remoteExchange("/rpc/cloudt/authorization/user/update/pwd/expiredTime?userId={userId}&expiredTime={expiredTime}",
                HttpMethod.PATCH,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId, expiredTime);
    }

    public Result<Long> delete(long userId) {
        LOG.info("向统一身份认证中心删除账号：{}", userId);
        super.clearCache();
        // Uses the DELETE verb with userId in the query string and no body.
        return this.remoteExchange("/rpc/cloudt/authorization/user/delete?userId={userId}",
                HttpMethod.DELETE,
                null,
                new TypeReference<Result<Long>>() {
                },
                userId);
    }

    public Result<AuthUserDTO> getUser(long userId) {
        // No logging and no cache clear; the lookup goes through the cacheable exchange.
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/getUser?userId={userId}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<AuthUserDTO>>() {
                },
                userId);
    }

    public Result<AuthUserDTO> getUserByUsername(@NotBlank String username) {
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/getUserByUsername?username={username}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<AuthUserDTO>>() {
                },
                username);
    }

    public Result<AuthUserDTO> getUserByMobile(@NotBlank String mobile) {
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/getUserByMobile?mobile={mobile}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<AuthUserDTO>>() {
                },
                mobile);
    }

    public Result<AuthUserDTO> getUserByEmail(@NotBlank String email) {
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/getUserByEmail?email={email}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<AuthUserDTO>>() {
                },
                email);
    }

    public Result<ArrayList<AuthUserDTO>> getUserList(@NotEmpty List<Long> userIds) {
        // An empty or null list fails here, before any request; otherwise the IDs go in a POST
        // body rather than the query string.
        Assert.notEmpty(userIds, "用户信息为空");

        return this.remoteExchange("/rpc/cloudt/authorization/user/getUserList",
                HttpMethod.POST,
                new HttpEntity<>(userIds),
                new TypeReference<Result<ArrayList<AuthUserDTO>>>() {
                });
    }

    public Result<ArrayList<AuthUserDTO>> queryUserList(@NotNull AuthUserQueryDTO queryDTO) {
        // The whole query object is sent as the POST body, and the call goes through
        // remoteExchange rather than the cacheable variant.
        Assert.notNull(queryDTO, "查询参数为空");

        return this.remoteExchange("/rpc/cloudt/authorization/user/queryUserList",
                HttpMethod.POST,
                new HttpEntity<>(queryDTO),
                new TypeReference<Result<ArrayList<AuthUserDTO>>>() {
                });
    }

    public Result<HashMap<String, Long>> getUserIdByUsername(@NotEmpty List<String> usernames) {
        // Returns a map from String keys to Long values; an empty input list is rejected locally.
        Assert.notEmpty(usernames, "用户账号为空");

        return this.remoteExchange("/rpc/cloudt/authorization/user/getUserIdByUsername",
                HttpMethod.POST,
                new HttpEntity<>(usernames),
                new TypeReference<Result<HashMap<String, Long>>>() {
                });
    }

    public Result<HashMap<String, Long>> getUserIdByMobile(@NotEmpty List<String> mobiles) {
        // Same shape as getUserIdByUsername, with mobile numbers sent in the body.
        Assert.notEmpty(mobiles, "用户账号为空");

        return this.remoteExchange("/rpc/cloudt/authorization/user/getUserIdByMobile",
                HttpMethod.POST,
                new HttpEntity<>(mobiles),
                new TypeReference<Result<HashMap<String, Long>>>() {
                });
    }

    public Result<HashMap<String, Long>> getUserIdByEmail(@NotEmpty List<String> emails) {
        // Same shape as getUserIdByUsername, with emails sent in the body.
        Assert.notEmpty(emails, "邮箱为空");

        return this.remoteExchange("/rpc/cloudt/authorization/user/getUserIdByEmail",
                HttpMethod.POST,
                new HttpEntity<>(emails),
                new TypeReference<Result<HashMap<String, Long>>>() {
                });
    }

    public Result<AuthClientUserDTO> validateClientUser(String clientId, Long userId) {
        // Null arguments are replaced with empty strings so that every placeholder still gets a
        // value. For example, a null clientId with userId 7 expands to clientId=&userId=7.
        return this.remoteExchangeCacheable("/rpc/cloudt/authorization/user/validateClientUser?clientId={clientId}&userId={userId}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<AuthClientUserDTO>>() {
                },
                clientId == null ? "" : clientId,
                userId == null ? "" : userId);
    }

    public Result<UserDetailExtendDTO> validateLogin(Long userId, String pwd) {
        // Uses the same null-to-empty substitution as validateClientUser, but calls remoteExchange
        // instead of the cacheable variant.
        return this.remoteExchange("/rpc/cloudt/authorization/user/validateLogin?userId={userId}&pwd={pwd}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<UserDetailExtendDTO>>() {
                },
                userId == null ? "" : userId,
                pwd == null ? "" : pwd);
    }

    /**
     * Reads the current thread's SecurityContext; both password-update paths call it when they
     * need an update type.
     */
    private PwdRecordTypeEnum detectePwdRecordTypeEnum() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The anonymous check is needed because Spring Security marks AnonymousAuthenticationToken
        // as authenticated, so isAuthenticated alone would tag a not-logged-in reset as UPDATE. A
        // null authentication, an unauthenticated token, or an anonymous token all lead to
        // RETRIEVE.
        if (authentication != null && authentication.isAuthenticated() && !AnonymousAuthenticationToken.class.isAssignableFrom(authentication.getClass())) {
            /*已登陆*/
            return PwdRecordTypeEnum.UPDATE;
        } else {
            /*未登陆*/
            return PwdRecordTypeEnum.RETRIEVE;
        }
    }
}
