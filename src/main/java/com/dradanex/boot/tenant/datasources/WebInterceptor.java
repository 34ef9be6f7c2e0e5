/*
 * Switches data sources per web request. preHandle takes the current user's tenant from the
 * security context. For any tenant whose id is not -1, it pushes the appName_tenantCode data
 * source onto the thread's holder. It rejects the request as unauthorized when the user, the
 * tenant or that data source is missing. afterCompletion clears the holder, so a reused servlet
 * thread does not carry one request's tenant into the next.
 */
package com.dradanex.boot.tenant.datasources;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 多数据源租户切库拦截器
 * <p>
 * 实现根据用户切换对应租户的数据源信息
 * <p>
 * 请求完成后清理线程数据源。
 */
public class WebInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(WebInterceptor.class);
    /**
     * This must be a DynamicRoutingDataSource, because preHandle casts it to one.
     */
    private DataSource dataSource; // 数据源
    private SpringDatasourceDynamicTenantProperties datasourceProperties;

    /**
     * 构造函数，用于初始化WebInterceptor实例
     *
     * @param datasourceProperties 数据源配置信息，用于设置动态数据源的属性
     * @param dataSource           动态数据源路由对象，用于根据请求路由到正确的数据源
     */
    public WebInterceptor(SpringDatasourceDynamicTenantProperties datasourceProperties, DataSource dataSource) {
        this.dataSource = dataSource;
        this.datasourceProperties = datasourceProperties;
    }

    /**
     * 在Spring MVC处理器方法执行之前调用，用于请求预处理。
     *
     * @param request  HttpServletRequest对象，代表客户端的请求。
     * @param response HttpServletResponse对象，代表面向客户端的响应。
     * @param handler  将被用来处理请求的处理器对象，通常是Spring的Controller方法。
     * @return 如果返回true，则请求将被正常处理；如果返回false，则请求处理将停止，不再执行后续的处理器方法。
     * @throws Exception 当请求预处理失败时抛出异常。
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 获取当前用户公共信息
        GeneralUserDetails user = SecurityContextUtil.currentUser();

        // 如果无法获取当前用户信息，记录错误并抛出异常。
        if (user == null) {
            log.error("线程切换租户数据源失败：无法获取当前用户信息");
            throw new BusinessException(ApiCode.UNAUTHORIZED, "请先登录");
        }

        // 获取当前用户租户信息
        SysTenantDTO tenant = user.getUser().getSysTenantVO();
        // 如果当前用户租户信息为空，记录错误并抛出异常。
        if (tenant == null) {
            log.error("线程切换租户数据源跳过：没有当前用户租户信息，{}", user.getUser());
            throw new BusinessException(ApiCode.UNAUTHORIZED, "请先登录");
        }

        // 获取租户编码
        String tenantCode = tenant.getTenantCode();
        // 构建数据源名称
        String dsDataSourceName = datasourceProperties.getAppName() + "_" + tenantCode;
        DynamicRoutingDataSource ds = (DynamicRoutingDataSource) dataSource;
        Map<String, DataSource> mapDs = ds.getDataSources();

        // An id of -1 pushes nothing, so the request runs on the routing data source's primary
        // database.
        if (tenant.getId() == -1L) {
            log.info("数据源使用共享主库，不使用租户服务数据源库：tenantID={}", tenant.getId());
        } else {
            log.info("开始使用租户服务数据源库：tenantID={}", tenant.getId());
            //当前租户没有数据源
            if (!mapDs.containsKey(dsDataSourceName)) {
                log.error("不存在租户数据源，线程切换租户数据源失败：{}", dsDataSourceName);
                throw new BusinessException(ApiCode.UNAUTHORIZED, "请先登录");
            }
            //有该数据源 直接切换
            DynamicDataSourceContextHolder.push(dsDataSourceName);
            log.info("线程切换租户数据源到：{}", dsDataSourceName);
        }
        // Reaching this line always lets the request continue; every rejection above is an
        // exception, never false.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls this only when preHandle returned true, including when the handler itself
        // threw. clear() drops every name on the thread's stack.
        DynamicDataSourceContextHolder.clear();
    }
}
