package com.dradanex.boot.security.config;

import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.CurrentUserExtension;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 当前用户扩展信息：请求处理前将各{@link CurrentUserExtension}的结果放入当前用户的扩展信息，
 * key为扩展实现类名（首字母小写）
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CurrentUserExtensionInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    private final ObjectProvider<CurrentUserExtension> userExtensionObjectProvider;
    private final UserDetailProvider userProvider;

    public CurrentUserExtensionInterceptor(ObjectProvider<CurrentUserExtension> userExtensionObjectProvider,
                                           UserDetailProvider userProvider) {
        this.userExtensionObjectProvider = userExtensionObjectProvider;
        this.userProvider = userProvider;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        List<CurrentUserExtension> extensions = userExtensionObjectProvider.orderedStream().collect(Collectors.toList());
        if (extensions.isEmpty()) {
            return true;
        }
        GeneralUserDetails user = userProvider.currentUser();
        if (user == null) {
            return true;
        }
        Map<String, Object> extendInfo = new HashMap<>(8);
        for (CurrentUserExtension extension : extensions) {
            String key = StringUtils.uncapitalize(ClassUtils.getUserClass(extension).getSimpleName());
            extendInfo.put(key, extension.extension(user));
        }
        user.setExtendInfo(extendInfo);
        return true;
    }
}
