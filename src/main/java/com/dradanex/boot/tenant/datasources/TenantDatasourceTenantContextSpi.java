/*
 * Points the current thread at a tenant's own data source when a tenant is set, and resets the
 * thread's routing when the tenant is cleared. onSetTenant acts only if the tenant properties bean
 * exists and its switch is on. It then builds the name appName_tenantCode, checks that the routing
 * data source holds that name, and pushes it onto the thread's holder. onClearTenant empties that
 * holder, so each set should be followed by a clear on the same thread.
 */
package com.dradanex.boot.tenant.datasources;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.spi.TenantContextSpi;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantDatasourceTenantContextSpi implements TenantContextSpi {
    private static final Logger log = LoggerFactory.getLogger(TenantDatasourceTenantContextSpi.class);

    /**
     * 当设置租户时调用的方法。该方法根据租户信息切换数据源。
     * 如果租户ID为-1，则使用共享主库不切换数据源；否则，根据租户代码和配置信息切换到相应的租户数据源。
     *
     * @param tenant 系统租户信息，用于确定是否需要切换数据源。
     */
    @Override
    public void onSetTenant(SysTenantDTO tenant) {
        // 当前租户信息为空，直接返回。
        if (tenant == null) {
            return;
        }
        // 获取租户代码
        String tenantCode = tenant.getTenantCode();
        // 从应用上下文中获取多租户数据源配置信息
        SpringDatasourceDynamicTenantProperties prop = SpringContextHolder.getObjectProvider(SpringDatasourceDynamicTenantProperties.class).getIfAvailable();
        // getIfAvailable yields null when no properties bean is registered, and then no switching
        // happens at all.
        if (prop != null && prop.isTenantDataSourceSwitch()) {
            // 开启多数据源的租户隔离方式
            String dsDataSourceName = prop.getAppName() + "_" + tenantCode;
            // 获取动态路由数据源
            DynamicRoutingDataSource ds = (DynamicRoutingDataSource) SpringContextHolder.getBean(DataSource.class);
            // 获取当前数据源下面的所有数据源集合
            Map<String, DataSource> mapDs = ds.getDataSources();
            // The id is unboxed for this comparison, so a tenant with a null id throws
            // NullPointerException. An id of -1 keeps the thread on the primary database.
            if (tenant.getId() == -1L) {
                log.info("数据源使用共享主库，不使用租户服务数据源库：tenantID={}", tenant.getId());
            } else {
                log.info("开始使用租户服务数据源库：tenantID={}", tenant.getId());
                //当前租户没有数据源
                if (!mapDs.containsKey(dsDataSourceName)) {
                    log.error("不存在租户数据源，线程切换租户数据源失败：{}", dsDataSourceName);
                    // A missing tenant database is reported as unauthorized. The exception stops
                    // the caller before any query reaches the primary database.
                    throw new BusinessException(ApiCode.UNAUTHORIZED, "请先登录");
                }
                //有该数据源 直接切换
                DynamicDataSourceContextHolder.push(dsDataSourceName);
                log.info("线程切换租户数据源到：{}", dsDataSourceName);
            }
        } else {
            log.debug("未启用多数据源");
        }
    }

    /**
     * 在清除租户时调用此方法，用于清除数据源。
     *
     * @param tenant 表示需要清除的租户信息。
     */
    @Override
    public void onClearTenant(SysTenantDTO tenant) {
        // clear() empties the thread's whole stack of pushed names, not only the one pushed in
        // onSetTenant.
        DynamicDataSourceContextHolder.clear();
    }
}
