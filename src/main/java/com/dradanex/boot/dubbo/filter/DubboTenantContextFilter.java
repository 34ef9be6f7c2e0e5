/*
 * Passes the current tenant across Dubbo calls when multi-tenancy is enabled. The consumer side
 * sends the session tenant's id as the cloudt_tenant_id attachment. The provider side resolves
 * that id back to a tenant and sets it in TenantContextHolder while the call runs. A consumer
 * thread can skip sending through setNotNeedTenant, and sending is also skipped when the session
 * marks no tenant. tenantClientProvider must be injected through its setter before the first call.
 */
package com.dradanex.boot.dubbo.filter;

import cn.hutool.core.util.BooleanUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;

/**
 * DUBBO传递多租户信息
 * 如果服务不需要租户，则需要调用 {@link #setNotNeedTenant()} 不传递租户信息
 *
 * @see DubboTraceLogFilter
 */
@Activate(group = {"provider", "consumer"})
public class DubboTenantContextFilter implements Filter {
    private static final Logger logger = CloudtBootLoggerFactory.RPC_DUBBO.getLogger(DubboTenantContextFilter.class);

    /**
     * DubboRpc使用，需要传递的租户ID
     *
     * @see org.apache.dubbo.rpc.RpcContext#setAttachment(String, String)
     */
    private static final String ATTACHMENT_KEY_TENANT_ID = "cloudt_tenant_id";

    /**
     * 当前线程是否不需要租户
     */
    private static final ThreadLocal<Boolean> NOT_NEED_TENANT = new ThreadLocal<>();

    /**
     * 租户客户端
     */
    private TenantClientProvider tenantClientProvider;

    /**
     * 设置当前线程不需要传递租户到下游
     */
    public static void setNotNeedTenant() {
        // The flag stays on this thread for every later consumer call until removeNotNeedTenant is
        // called.
        NOT_NEED_TENANT.set(true);
    }

    /**
     * 删除当前线程不需要租户信息
     */
    public static void removeNotNeedTenant() {
        NOT_NEED_TENANT.remove();
    }


    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext rpcContext = RpcContext.getServiceContext();
        if (rpcContext.getUrl() == null) {
            // 非dubbo请求，继续调用
            return invoker.invoke(invocation);
        }
        if (!tenantClientProvider.enabledTenant()) {
            // 未开启多租户
            return invoker.invoke(invocation);
        }

        if (rpcContext.isProviderSide()) {
            final SysTenantDTO tenantDTO;
            String tenantId = rpcContext.getAttachment(ATTACHMENT_KEY_TENANT_ID);
            // For example, the attachment "1001" is parsed to 1001 and looked up. A non-numeric
            // value throws NumberFormatException before the service is invoked.
            if (tenantId != null && tenantId.length() > 0) {
                tenantDTO = tenantClientProvider.getTenant(Long.parseLong(tenantId));
                if (tenantDTO != null) {
                    setTenant(tenantDTO);
                    logger.info("当前租户：{}", tenantDTO.getTenantCode());
                }
            } else {
                // Null here tells the finally block that this call set no tenant.
                tenantDTO = null;
            }
            try {
                return invoker.invoke(invocation);
            } finally {
                // An unknown id also leaves tenantDTO null, so the context is cleared only when
                // this call actually set it.
                if (tenantDTO != null) {
                    clearTenant();
                }
            }
        }

        // DUBBO consumer 调用提供方服务，传递租户
        if (BooleanUtil.orOfWrap(NOT_NEED_TENANT.get(), TenantSession.getNoTenant())) {
            // 当前线程不需要租户 或 当前会话无租户，则直接调用服务提供
            return invoker.invoke(invocation);
        }

        // This is reached on the consumer side only when neither skip flag is true. If there is no
        // session tenant, the call goes out without the attachment and the provider branch sets no
        // tenant.
        SysTenantDTO tenantDTO = tenantClientProvider.getSessionTenant();
        if (tenantDTO != null) {
            // 如果有租户信息，则传递给提供方
            rpcContext.setAttachment(ATTACHMENT_KEY_TENANT_ID, tenantDTO.getId().toString());
        }
        return invoker.invoke(invocation);
    }

    private void setTenant(SysTenantDTO tenant) {
        TenantContextHolder.setCurrentTenant(tenant);
    }

    private void clearTenant() {
        TenantContextHolder.clearCurrentTenant();
    }

    public void setTenantClientProvider(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }
}
