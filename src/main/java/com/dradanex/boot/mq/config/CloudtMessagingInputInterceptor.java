/*
 * Tags each message arriving on a consumer channel with a log trace id. When tenancy is on, it
 * also binds the tenant named in the current_tenant_id header to the consuming thread before the
 * message is handled. preSend looks the tenant up through the tenant provider and drops the
 * message by returning null when a non-default tenant cannot be found. afterSendCompletion clears
 * the trace id and the tenant binding, then logs the outcome. Both callbacks work on thread-bound
 * state, so a tenant set in preSend depends on the matching afterSendCompletion to remove it.
 */
package com.dradanex.boot.mq.config;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.constant.TenantConstant;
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
 * <p>
 * 消息队列消费消息拦截器
 */
class CloudtMessagingInputInterceptor extends AbstractLogTraceHandler implements ChannelInterceptor {

    private static final Logger log = LogManager.getLogger(CloudtMessagingInputInterceptor.class);

    /**
     * Used for tenant lookups and for the switch that turns tenancy on or off; both callbacks
     * reach it through obtainTenantId.
     */
    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingInputInterceptor(String applicationName, TenantClientProvider tenantClientProvider) {
        super(applicationName);
        this.tenantClientProvider = tenantClientProvider;
    }

    /**
     * 消息处理都从这个方法进入，包括正常消息和异常消息。
     *
     * @param message 消息
     * @param channel 映射消息通道的MessageChannel对象
     * @return 消息
     */
    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        // 给log4j2设置traceId
        super.putTraceId();
        // Null here means tenancy is off, the header is missing, or the header names the default
        // tenant; in each of these cases no tenant is bound and the message passes through.
        Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            // 非默认租户情况：当前租户放入线程变量
            SysTenantDTO tenant = tenantClientProvider.getTenant(tenantId);
            // Returning null stops this send on the channel, so a message for an unknown tenant is
            // never handled under the default tenant.
            if (tenant == null) {
                // 非默认情况未找到租户则不继续消费，避免默认租户消费了非默认租户数据
                log.error("MQ消息【{}】处理失败，未找到租户：{}", obtainMessageId(message), tenantId);
                return null;
            }
            TenantContextHolder.setCurrentTenant(tenant);
        }
        log.debug("MQ消息【{}】消费...", tenantId);

        return message;
    }

    @Override
    public void afterSendCompletion(@NonNull Message<?> message, @NonNull MessageChannel channel,
                                    boolean sent, Exception ex) {
        super.clearTraceId();
        // Worked out again from the same header and provider switch that preSend used, so the
        // binding is cleared in the cases where preSend could have set one.
        Long tenantId = obtainTenantId(message);
        if(tenantId != null) {
            // 清空当前会话的租户
            TenantContextHolder.clearCurrentTenant();
        }
        // ex holds any exception thrown while handling and is null on success; the debug suppliers
        // are evaluated only when debug logging is on.
        if (ex == null) {
            // 消息处理成功
            log.debug("MQ消息【{}】接收处理成功，所属租户{}",
                    () -> obtainMessageId(message),
                    () -> tenantId
            );
        } else {
            // 消息处理异常
            log.error("MQ消息【" + obtainMessageId(message) + "】接收处理失败，所属租户" + tenantId, ex);
        }
    }

    /**
     * Prefers the application's cloudt_message_id header and falls back to the framework message
     * id, or to an empty string when that is absent as well.
     */
    private String obtainMessageId(Message<?> message) {
        Object messageId = message.getHeaders().get("cloudt_message_id");
        if (messageId != null) {
            return messageId.toString();
        }
        return ObjectUtil.defaultIfNull(message.getHeaders().getId(), "").toString();
    }

    /**
     * 获取消息所属租户ID
     *
     * @param message 消息对象
     * @return 租户ID
     */
    private Long obtainTenantId(Message<?> message) {
        if(!tenantClientProvider.enabledTenant()) {
            return null;
        }
        Object tenantId = message.getHeaders().get("current_tenant_id");
        // The comparison is made on strings, so a default-tenant header matches whether it arrived
        // as a number or in its text form.
        if(tenantId == null || TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantId.toString())) {
            return null;
        }
        try {
            // The sending interceptor writes the header as text, so the parse branch is the usual
            // path; for example, a header of "42" yields 42L.
            return tenantId instanceof Long ? (Long)tenantId : Long.parseLong(tenantId.toString());
        }
        catch (NumberFormatException ex) {
            log.error("租户ID：{}", tenantId, ex);
            // An unparseable id fails the call instead of falling back to the default tenant.
            throw new IllegalStateException("租户ID解析异常：", ex);
        }
    }
}
