package com.dradanex.cloudt.security.entity;

import com.dradanex.cloudt.system.constant.TenantType;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 当前登录用户
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralUserDetails implements UserDetails {
    private static final long serialVersionUID = 5307437268305742957L;

    private static final String ROLE_SYSTEM_ADMIN = "SYSTEM_ADMIN";
    private static final String ROLE_TENANT_ADMIN = "TENANT_ADMIN";

    /**
     * 用户信息
     */
    private final SysUserDTO user;

    /**
     * 登录时使用的账号
     */
    private String loginAccount;

    /**
     * 扩展信息
     */
    private Map<String, Object> extendInfo;

    @JsonCreator
    public GeneralUserDetails(@JsonProperty("user") SysUserDTO user) {
        this.user = user;
    }

    public SysUserDTO getUser() {
        return user;
    }

    @JsonIgnore
    public SysTenantDTO getTenant() {
        return user.getSysTenantVO();
    }

    @JsonIgnore
    public Long getTenantId() {
        return user.getTenantId();
    }

    @JsonIgnore
    public Long getUserId() {
        return user.getId();
    }

    @JsonIgnore
    public Long getTenantOrgId() {
        return user.getTenantOrgId();
    }

    @JsonIgnore
    public Long getOrgId() {
        return user.getOrgId();
    }

    /**
     * 是否是系统管理员
     */
    @JsonIgnore
    public boolean isSystemAdmin() {
        return hasRole(ROLE_SYSTEM_ADMIN);
    }

    /**
     * 是否是租户管理员
     */
    @JsonIgnore
    public boolean isTenantAdmin() {
        return hasRole(ROLE_TENANT_ADMIN);
    }

    /**
     * 是否是运营机构的账号（无租户或运营租户）
     */
    @JsonIgnore
    public boolean isOperation() {
        SysTenantDTO tenant = getTenant();
        return tenant == null || tenant.getType() == TenantType.OPERATION;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public Map<String, Object> getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(Map<String, Object> extendInfo) {
        this.extendInfo = extendInfo;
    }

    @Override
    @JsonIgnore
    public Collection<? extends GrantedAuthority> getAuthorities() {
        Set<String> roleCodes = user.getRoleCodes();
        if (roleCodes == null) {
            return Collections.emptySet();
        }
        return roleCodes.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toSet());
    }

    @Override
    @JsonIgnore
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonLocked() {
        return !Boolean.TRUE.equals(user.getLocked());
    }

    @Override
    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return user.getPwdExpiredTime() == null || user.getPwdExpiredTime().isAfter(LocalDateTime.now());
    }

    @Override
    @JsonIgnore
    public boolean isEnabled() {
        return !Boolean.FALSE.equals(user.getEnabled());
    }

    /**
     * 角色编码可能带有角色前缀，如ROLE_SYSTEM_ADMIN
     */
    private boolean hasRole(String role) {
        Set<String> roleCodes = user.getRoleCodes();
        return roleCodes != null && roleCodes.stream().anyMatch(code -> code.equals(role) || code.endsWith("_" + role));
    }
}
