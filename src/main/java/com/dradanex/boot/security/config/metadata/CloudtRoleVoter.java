package com.dradanex.boot.security.config.metadata;

import com.dradanex.boot.security.common.InnerRole;
import com.dradanex.boot.security.config.CustomSecurityProperties;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.CollectionUtils;

public class CloudtRoleVoter extends RoleVoter {
    private final Set<String> whiteRoles = new HashSet<>(8);

    public CloudtRoleVoter(CustomSecurityProperties customSecurityProperties) {
        this.whiteRoles.add(super.getRolePrefix() + InnerRole.SYSTEM_ADMIN.getValue());
        if (!CollectionUtils.isEmpty(customSecurityProperties.getIgnoreRoles())) {
            for (String ignoreRole : customSecurityProperties.getIgnoreRoles()) {
                this.whiteRoles.add(super.getRolePrefix() + ignoreRole);
            }
        }
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        if (authentication == null) {
            return ACCESS_DENIED;
        }

        int result = ACCESS_ABSTAIN;
        Collection<? extends GrantedAuthority> authorities = extractAuthorities(authentication);

        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                if (attribute.getAttribute().equals(this.deniedRole())) {
                    return ACCESS_DENIED;
                }

                result = ACCESS_DENIED;

                for (GrantedAuthority authority : authorities) {
                    if (this.whiteRoles.contains(authority.getAuthority())) {
                        return ACCESS_GRANTED;
                    }

                    if (attribute.getAttribute().equals(authority.getAuthority())) {
                        return ACCESS_GRANTED;
                    }
                }
            }
        }

        return result;
    }

    Collection<? extends GrantedAuthority> extractAuthorities(Authentication authentication) {
        return authentication.getAuthorities();
    }

    private String deniedRole() {
        return super.getRolePrefix() + InnerRole.DENIED.getValue();
    }
}
