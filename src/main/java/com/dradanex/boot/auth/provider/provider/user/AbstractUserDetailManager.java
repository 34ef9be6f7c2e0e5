/*
 * Supplies the defaults shared by user lookups: every lookup and auto-register method of
 * UserDetailManager throws AuthorizationException, so a subclass overrides only the ones it
 * supports. Subclasses load a SysUserDTO and pass it to wrapUserDetails, which edits that same
 * object in place before building GeneralUserDetails from it. The tenant provider arrives later
 * through setter injection, so the wrapping code allows for it being null.
 */
package com.dradanex.boot.auth.provider.provider.user;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 抽象的用户信息封装
 **/
public abstract class AbstractUserDetailManager implements UserDetailManager {
    private static final Logger log = LogManager.getLogger(AbstractUserDetailManager.class);

    protected final AuthorizationProperties authorizationProperties;
    /**
     * Stays null until setTenantClientProvider runs; wrapUserDetails checks for null before
     * calling it.
     */
    protected TenantClientProvider tenantClientProvider;

    protected AbstractUserDetailManager(AuthorizationProperties authorizationProperties) {
        this.authorizationProperties = authorizationProperties;
    }

    /**
     * Each lookup throws instead of returning null, so callers get an error for any login method
     * that no subclass has implemented.
     */
    @Override
    public GeneralUserDetails loadUserByUsername(String username) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    @Override
    public GeneralUserDetails loadUserByMobile(String mobile) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    /**
     * The auto-register variants throw with a different message than the plain lookups.
     */
    @Override
    public GeneralUserDetails registerOnLoadUserByMobileNotFound(String mobile) {
        throw new AuthorizationException("暂不支持自动注册用户");
    }

    @Override
    public GeneralUserDetails loadUserByEmail(String email) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    @Override
    public GeneralUserDetails registerOnLoadUserByEmailNotFound(String email) {
        throw new AuthorizationException("暂不支持自动注册用户");
    }

    @Override
    public GeneralUserDetails loadUserById(String userId) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    @Override
    public GeneralUserDetails loadUserByAccount(String account) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    @Override
    public GeneralUserDetails loadUserByWechatOpenid(String wechatOpenid) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    @Override
    public GeneralUserDetails loadUserByOpenId(String appId, String openId) {
        throw new AuthorizationException("暂不支持的认证方式");
    }

    /**
     * 封装用户对象
     *
     * @param user 用户对象
     * @return 用户详细对象
     */
    protected GeneralUserDetails wrapUserDetails(SysUserDTO user) {
        final String rolePrefix = authorizationProperties.getRolePrefix();
        // Prefixing happens only when both roles and a non-blank prefix exist. With prefix "ROLE_"
        // and codes {"ADMIN","ROLE_ADMIN"}, both map to "ROLE_ADMIN", so the set holds one
        // element.
        if (!CollectionUtils.isEmpty(user.getRoleCodes()) && StringUtils.hasText(rolePrefix)) {
            Set<String> codes = user.getRoleCodes().stream()
                    .map(t -> t.startsWith(rolePrefix) ? t : rolePrefix + t)
                    .collect(Collectors.toSet());
            // Runs before the read-only wrapping below, so the wrapped set holds the prefixed
            // codes.
            user.setRoleCodes(codes);
        }

        // A user without a tenant is put in the default tenant, so later code can rely on a
        // non-null tenant id.
        if (Objects.isNull(user.getTenantId())) {
            user.setTenantId(TenantConstant.DEFAULT_TENANT_ID);
        }

        // 不可修改
        user.setRoles(Collections.unmodifiableList(ObjectUtil.defaultIfNull(user.getRoles(), Collections.emptyList())));
        // Null collections become empty read-only ones; the details built at the end therefore
        // never see null here and cannot change these collections.
        user.setRoleCodes(Collections.unmodifiableSet(ObjectUtil.defaultIfNull(user.getRoleCodes(), Collections.emptySet())));
        user.setRoleIds(Collections.unmodifiableSet(ObjectUtil.defaultIfNull(user.getRoleIds(), Collections.emptySet())));
        user.setTerminals(Collections.unmodifiableList(ObjectUtil.defaultIfNull(user.getTerminals(), Collections.emptyList())));
        user.setOrgList(Collections.unmodifiableList(ObjectUtil.defaultIfNull(user.getOrgList(), Collections.emptyList())));

        // 填充租户
        if (Objects.isNull(user.getSysTenantVO()) && Objects.nonNull(tenantClientProvider) && tenantClientProvider.enabledTenant()) {
            // Runs only when the user has no tenant yet, a provider is injected, and it reports
            // that tenancy is enabled.
            SysTenantDTO sysTenantDTO = tenantClientProvider.getCurrentTenant();
            // If the provider has no current tenant, both tenant fields are left as they were.
            if (Objects.nonNull(sysTenantDTO)) {
                user.setSysTenantVO(sysTenantDTO);
                user.setSysTenantDTOList(Collections.singletonList(sysTenantDTO));
            }
        }

        user.setUserTypeList(Collections.unmodifiableList(ObjectUtil.defaultIfNull(user.getUserTypeList(), Collections.emptyList())));

        // The caller's SysUserDTO has already been changed by the steps above.
        return new GeneralUserDetails(user);
    }

    /**
     * Setter injection leaves the constructor needing only the properties.
     */
    @Autowired
    public void setTenantClientProvider(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

}
