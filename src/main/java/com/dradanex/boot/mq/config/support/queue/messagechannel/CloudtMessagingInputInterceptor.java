/*
 * Applies tenant, trace and executor context to each inbound message before it is delivered, then
 * tears that context down once handling completes. preSend sets a trace id, reads the tenant id
 * from the "current_tenant_id" header, looks the tenant up and stores it in TenantContextHolder.
 * It then opens an MQ executor context. afterSendCompletion clears the trace id, tenant and
 * executor context again and logs the outcome. Both callbacks derive the tenant id from the
 * headers with the same helper, so they agree on whether a tenant context applies.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.io.Serializable;

import org.slf4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * 异步消息接收拦截器
 *
 */
public class CloudtMessagingInputInterceptor extends AbstractLogTraceHandler implements ChannelInterceptor {

    private static final Logger logger = CloudtBootLoggerFactory.MQ_MSGCHANNEL.getLogger(CloudtMessagingInputInterceptor.class);

    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingInputInterceptor(String applicationName, TenantClientProvider tenantClientProvider) {
        super(applicationName);
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        super.putTraceId();

        // Returns null when tenancy is off, the header is absent or it names the default tenant,
        // and then no tenant is set; an unparsable header throws IllegalStateException from here.
        Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            SysTenantDTO tenant = tenantClientProvider.getTenant(tenantId);
            if (tenant == null) {
                // 未找到租户，不再处理该消息
                logger.error("MQ消息【{}】处理失败，未找到租户：{}"
                        , obtainMessageId(message), tenantId);
                // Under the ChannelInterceptor contract a null result stops the send, so the
                // message is dropped rather than handled without a tenant.
                return null;
            }
            // 设置当前租户信息
            TenantContextHolder.setCurrentTenant(tenant);
        }
        ExecutorContextHolder.create(ExecutorContextHolder.Source.MQ, null, false);
        logger.debug("MQ消息【{}, {}, {}】消费...",
                message.getHeaders().getId(),
                message.getHeaders().get("cloudt_message_id"),
                tenantId
        );
        return message;
    }

    @Override
    public void afterSendCompletion(@NonNull Message<?> message
            , @NonNull MessageChannel channel, boolean sent, Exception ex) {
        super.clearTraceId();
        // Re-derived from the headers instead of carried over from preSend, because the two
        // callbacks share no per-message state in this class.
        Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            TenantContextHolder.clearCurrentTenant();
        }
        ExecutorContextHolder.clear();
        if (ex != null) {
            logger.error("MQ消息【" + obtainMessageId(message) + "】接收处理失败，所属租户" + tenantId, ex);
        } else if (logger.isDebugEnabled()){
            logger.debug("MQ消息【{}】接收处理成功，所属租户{}", obtainMessageId(message), tenantId);
        }
    }

    private String obtainMessageId(Message<?> message) {
        Object messageId = message.getHeaders().get("cloudt_message_id");
        if (messageId != null) {
            return messageId.toString();
        } else {
            // Falls back to Spring's own message id, or to an empty string when that is also
            // absent, so logging never receives null.
            return ((Serializable) ObjectUtil.defaultIfNull(message.getHeaders().getId(), "")).toString();
        }
    }

    private Long obtainTenantId(Message<?> message) {
        if (!tenantClientProvider.enabledTenant()) {
            return null;
        }
        Object tenantId = message.getHeaders().get("current_tenant_id");
        // Compared by string form so that either a Long or a String header matches the default
        // tenant; a String such as "1" matches a Long default of 1.
        if (tenantId == null || TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantId.toString())) {
            return null;
        }
        try {
            // Senders may put either a Long or its string form in the header; for example, "42" is
            // parsed to 42L.
            return tenantId instanceof Long
                    ? (Long) tenantId : Long.parseLong(tenantId.toString());
        } catch (NumberFormatException e) {
            logger.error("租户ID：{}", tenantId, e);
            throw new IllegalStateException("租户ID解析异常：", e);
        }
    }

}
