package com.dradanex.boot.auth.provider.security.rememberme;

import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 记住我自动登录时按用户名加载用户
 */
public class RememberMeUserDetailService implements UserDetailsService {

    private final UserDetailManager userDetailManager;

    public RememberMeUserDetailService(UserDetailManager userDetailManager) {
        this.userDetailManager = userDetailManager;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        GeneralUserDetails user = userDetailManager.loadUserByUsername(username);
        if (user == null) {
            throw new UsernameNotFoundException("账号不存在");
        }
        return user;
    }
}
