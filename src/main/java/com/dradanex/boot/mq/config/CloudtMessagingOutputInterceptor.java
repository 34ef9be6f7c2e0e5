/*
 * Stamps each outgoing message with the sending session's tenant id in the current_tenant_id
 * header, so the consuming side can restore that tenant, and logs the result of the send. With
 * tenancy off, the default tenant id is written. With tenancy on but no session tenant, the
 * message goes out unchanged and without the header.
 */
package com.dradanex.boot.mq.config;

import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * <p>
 * 消息队列发送消息拦截器
 */
class CloudtMessagingOutputInterceptor implements ChannelInterceptor {

    private static final Logger log = LogManager.getLogger(CloudtMessagingOutputInterceptor.class);

    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingOutputInterceptor(TenantClientProvider tenantClientProvider) {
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
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        // Starts as the default tenant, which is the value written whenever tenancy is switched
        // off.
        Long tenantId = TenantConstant.DEFAULT_TENANT_ID;
        if(tenantClientProvider.enabledTenant()) {
            SysTenantDTO tenant = TenantClient.getSessionTenant();
            if(tenant == null) {
                return message;
            }
            tenantId = tenant.getId();
        }
        // 设置当前会话租户到消息
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        // setHeaderIfAbsent keeps any tenant id the caller already placed on the message; the
        // value is stored as text, and the input interceptor parses it back into a Long.
        headerAccessor.setHeaderIfAbsent("current_tenant_id", tenantId.toString());
        // Rebuilds the message from the accessor's headers so the message handed on carries the
        // added header.
        message = MessageBuilder.withPayload(message.getPayload()).copyHeaders(headerAccessor.getMessageHeaders()).build();
        return message;
    }

    @Override
    public void afterSendCompletion(Message<?> message,
                                    MessageChannel channel,
                                    boolean sent, Exception ex) {
        // The id and tenant are read lazily through suppliers, so the info line costs nothing when
        // info logging is off.
        if (ex == null) {
            // 消息发送成功
            log.info("MQ消息【{}】已发送，所属租户{}！",
                    () -> message.getHeaders().getId(),
                    () -> message.getHeaders().get("current_tenant_id")
            );
        } else {
            // 消息发送异常
            log.error("MQ消息发送失败：", ex);
        }
    }
}
