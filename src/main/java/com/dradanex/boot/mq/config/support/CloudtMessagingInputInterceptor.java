/*
 * Sets up the thread context for each inbound MQ message and tears it down afterwards. In preSend
 * it puts a trace id, reads the tenant id from the "current_tenant_id" header, resolves that
 * tenant and stores it in TenantContextHolder, then opens an MQ executor context.
 * afterSendCompletion undoes each of these steps and logs the outcome.
 */
package com.dradanex.boot.mq.config.support;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * 消息入口拦截器
 *
 */
public class CloudtMessagingInputInterceptor extends AbstractLogTraceHandler implements ChannelInterceptor {
    private static final Logger log = LogManager.getLogger(CloudtMessagingInputInterceptor.class);
    /**
     * Decides whether tenancy is on and looks up a tenant by id; both preSend and
     * afterSendCompletion depend on it.
     */
    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingInputInterceptor(String applicationName, TenantClientProvider tenantClientProvider) {
        super(applicationName);
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        // 设置traceID
        super.putTraceId();

        // 获取租户
        Long tenantId = this.obtainTenantId(message);
        // A null id (tenancy off, header missing, or the default tenant) skips tenant setup, but
        // the executor context below is still created.
        if (tenantId != null) {
            SysTenantDTO tenant = tenantClientProvider.getTenant(tenantId);
            if (tenant == null) {
                log.error("MQ消息【{}】处理失败，未找到租户：{}", obtainMessageId(message), tenantId);
                // In Spring messaging, a null return from preSend stops the send, so a message for
                // an unknown tenant is dropped after the error is logged.
                return null;
            }
            TenantContextHolder.setCurrentTenant(tenant);
        }
        ExecutorContextHolder.create(ExecutorContextHolder.Source.MQ, null, false);
        log.debug("MQ消息【{}】消费...", obtainMessageId(message));
        return message;
    }

    @Override
    public void afterSendCompletion(@NonNull Message<?> message, @NonNull MessageChannel channel, boolean sent, Exception ex) {
        super.clearTraceId();
        // The id is read from the headers again in the same way, so the tenant context is cleared
        // only when preSend could have set it.
        Long tenantId = this.obtainTenantId(message);
        if (tenantId != null) {
            TenantContextHolder.clearCurrentTenant();
        }
        ExecutorContextHolder.clear();
        if (ex == null) {
            // The Supplier arguments are evaluated only when debug logging is enabled.
            log.debug("MQ消息【{}】接收处理成功，所属租户{}", () -> obtainMessageId(message), () -> tenantId);
        } else {
            log.error("MQ消息【" + obtainMessageId(message) + "】接收处理失败，所属租户" + tenantId, ex);
        }
    }

    private String obtainMessageId(Message<?> message) {
        Object messageId = message.getHeaders().get("cloudt_message_id");
        if (messageId != null) {
            return messageId.toString();
        } else {
            // Falls back to the framework message id, or to "" when there is no id header.
            return ObjectUtil.defaultIfNull(message.getHeaders().getId(), "").toString();
        }
    }

    private Long obtainTenantId(Message<?> message) {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        Object tenantId = message.getHeaders().get("current_tenant_id");
        // The check compares string forms because the outbound interceptor writes the id as a
        // String, so the default id in either String or Long form counts as "no tenant".
        if (tenantId == null || TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantId.toString())) {
            return null;
        }
        try {
            // For example, a header of "1001" parses to 1001L; "abc" fails and ends in an
            // IllegalStateException.
            return tenantId instanceof Long ? (Long) tenantId : Long.parseLong(tenantId.toString());
        } catch (NumberFormatException ex) {
            log.error("租户ID：{}", tenantId, ex);
            throw new IllegalStateException("租户ID解析异常：", ex);
        }
    }
}
