/*
 * Builds a QueryDSL predicate for data-permission filtering on a base-model path.
 * dataAuthJpaPredicate reads the current user and the RouteKey request header, then preCheck
 * decides the result. When the static switch is off, no user is logged in, or the user is a system
 * or tenant admin, it returns an always-true "1=1" template; otherwise it returns null. The switch
 * is static state shared by all callers and is set through the package-private setter.
 */
package com.dradanex.cloudt.core.security.util;

import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.common.base.QBaseModel;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 数据权限的JPA查询条件工具
 * 未开启数据权限、无登录用户或管理员时返回恒真条件，其余情况返回null
 *
 */
public class DataSecurityJpaUtil {
    /**
     * Defaults to false, so until the setter runs, every call yields the "1=1" predicate.
     */
    private static boolean dataPermissionEnable = false;
    private static final String ROUTE_KEY = "RouteKey";

    static void setDataPermissionEnable(boolean dataPermissionEnable) {
        DataSecurityJpaUtil.dataPermissionEnable = dataPermissionEnable;
    }

    public static Predicate dataAuthJpaPredicate(PathMetadata metadata) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        QBaseModel qBaseModel = new QBaseModel(metadata);
        String route = getRequestSysDataRoute();
        Predicate predicate=preCheck(user, qBaseModel, route);
        if (predicate != null) {
            return predicate;
        }
        return null;
    }

    /**
     * 获取当前请求头中的路由标识
     *
     * @return 路由标识，无请求上下文时为null
     */
    private static String getRequestSysDataRoute() {
        // Without a bound request, such as on a non-request thread, the attributes are null, so
        // this returns before the cast.
        if (RequestContextHolder.getRequestAttributes()==null) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        return request.getHeader(ROUTE_KEY);
    }

    private static Predicate preCheck(GeneralUserDetails user, QBaseModel qBaseModel, String route) {
        if (!dataPermissionEnable) {
            return Expressions.booleanTemplate("1=1");
        }

        if (user == null || user.getUser() == null) {
            //无用户，不限制
            return Expressions.booleanTemplate("1=1");
        }

        if (user.isSystemAdmin() || user.isTenantAdmin()) {
            // 系统管理员、租户管理员不拦截
            return Expressions.booleanTemplate("1=1");
        }

        return null;
    }
}
