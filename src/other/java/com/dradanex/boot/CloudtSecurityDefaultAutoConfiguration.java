package com.dradanex.boot;

import com.dradanex.boot.auth.AuthorizedClient;
import com.dradanex.boot.provider.CurrentUserProvider;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 安全权限模块默认设置
 *
 */
@ConditionalOnClass(UserDetails.class)
public class CloudtSecurityDefaultAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    UserDetailProvider userDetailProvider() {
        return new UserDetailProvider() {
            @Override
            public GeneralUserDetails getByToken(String token) {
                return null;
            }

            @Override
            public GeneralUserDetails currentUser() {
                return null;
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean
    public CurrentUserProvider defaultCurrentUserProvider() {
        return new CurrentUserProvider() {
            @Override
            public SysUserDTO currentUser() {
                return null;
            }

            @Override
            public AuthorizedClient currentClient() {
                return null;
            }
        };
    }

}
