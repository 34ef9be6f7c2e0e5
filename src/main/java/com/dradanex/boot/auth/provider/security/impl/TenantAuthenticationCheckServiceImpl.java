/*
 * Rejects a login when the user's tenant does not match the site being used. Checks run only when
 * tenancy is enabled and tenant login limiting is on, and operation accounts are exempt. If the
 * request resolves to a tenant, the ids must match. Otherwise the request must come from the
 * default domain, where backend-terminal logins are refused and other terminals pass.
 */
package com.dradanex.boot.auth.provider.security.impl;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.config.system.TenantProperties;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.common.constant.Terminal;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 认证用户所属租户是否可登录校验
 */
public class TenantAuthenticationCheckServiceImpl<T extends AbstractCustomAuthenticationToken<T>> implements AuthenticationCheckService<T> {

    private final static Logger log = LogManager.getLogger(TenantAuthenticationCheckServiceImpl.class);

    private final TenantProperties tenantProperties;
    private final TenantClientProvider tenantClientProvider;

    /**
     * 构造函数
     * @param tenantProperties 租户配置
     * @param tenantClientProvider 租户Provider
     */
    public TenantAuthenticationCheckServiceImpl(TenantProperties tenantProperties, TenantClientProvider tenantClientProvider) {
        this.tenantProperties = tenantProperties;
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public void additionalAuthenticationChecks(GeneralUserDetails user, T authentication) throws AuthenticationException {
        // Boolean.TRUE.equals treats a null setting as off.
        boolean limitLogin = Boolean.TRUE.equals(tenantProperties.isLimitTenantLogin());
        if (tenantClientProvider.enabledTenant() && limitLogin){
            // 运营账号不校验
            if (user.isOperation()) {
                return;
            }
            // 判断请求所属租户和用户所属租户是否一致，不一致则不可以登录
            SysTenantDTO requestTenant = tenantClientProvider.obtainTenantFromRequest();
            if (requestTenant != null) {
                // Ids are compared as long values, so two equal ids held in different Long objects
                // still match; a user with no tenant is always rejected here.
                if (user.getTenant() != null && user.getTenant().getId().longValue() == requestTenant.getId().longValue()) {
                    return;
                }
                throw new AuthorizationException("请转至对应租户下的站点登录");
            }

            // 请求中未获取到租户，如果当前请求为默认域名，则判断当前登录终端
            if (!tenantClientProvider.isDefaultDomainRequest()) {
                throw new AuthorizationException("未知当前站点所属租户");
            }
            // Only logs the URL and domain; it does not affect the decision.
            printDomain();
            // The constant-first equals means a null terminal passes, like any terminal other than
            // BACKEND.
            if (Terminal.BACKEND.equals(authentication.getTerminal())) {
                throw new AuthorizationException("请转至对应租户下的站点登录");
            }
        }
    }


    /**
     * 输出域名
     */
    private void printDomain(){
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Outside a request-bound thread there are no attributes, so nothing is logged.
        if (requestAttributes == null){
            return;
        }
        HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
        String uri = request.getRequestURL().toString();
        String domain = HttpServletUtil.obtainDomain(request);
        log.info("请求路径：{}, {}", uri, domain);
    }
}
