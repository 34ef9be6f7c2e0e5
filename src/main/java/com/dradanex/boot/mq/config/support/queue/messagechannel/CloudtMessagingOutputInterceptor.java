/*
 * Stamps each outbound message with the sending tenant's id in the "current_tenant_id" header and
 * logs the result of the send. When tenancy is disabled, the default tenant id is written. When
 * tenancy is enabled but no session tenant exists, the message passes through unchanged without
 * the header.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.slf4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * 异步消息发送拦截器
 *
 */
public class CloudtMessagingOutputInterceptor implements ChannelInterceptor {

    private static final Logger logger = CloudtBootLoggerFactory.MQ.getLogger(CloudtMessagingOutputInterceptor.class);

    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingOutputInterceptor(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }


    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        // 添加租户ID
        Long tenantId = TenantConstant.DEFAULT_TENANT_ID;
        // With tenancy on, the id comes from the session tenant; otherwise the default value set
        // above is kept.
        if (tenantClientProvider.enabledTenant()) {
            SysTenantDTO tenant = TenantClient.getSessionTenant();
            if (tenant == null) {
                return message;
            }
            tenantId = tenant.getId();
        }
        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        // An id already set by the caller is kept, and the value is written as a string, which the
        // receiving side parses back to a Long.
        headerAccessor.setHeaderIfAbsent("current_tenant_id", tenantId.toString());
        // Builds a new message from the payload and the accessor's headers, so the header change
        // is carried in the message this method returns.
        return MessageBuilder.withPayload(message.getPayload())
                .copyHeaders(headerAccessor.getMessageHeaders()).build();
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        if (ex == null) {
            // Logs both the Spring message id and the custom message id, since either may be what
            // a receiver reports.
            logger.info("MQ消息【{}, {}】已发送，所属租户{}！"
                    , message.getHeaders().getId()
                    , message.getHeaders().get("cloudt_message_id")
                    , message.getHeaders().get("current_tenant_id"));
        } else {
            logger.error("MQ消息发送失败：", ex);
        }
    }

}
