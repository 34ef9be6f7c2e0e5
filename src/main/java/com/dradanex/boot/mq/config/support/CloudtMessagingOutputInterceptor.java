/*
 * Stamps the sending tenant's id into outbound MQ messages as the "current_tenant_id" header,
 * which CloudtMessagingInputInterceptor reads on the consuming side. afterSendCompletion only logs
 * whether the send succeeded.
 */
package com.dradanex.boot.mq.config.support;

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
 * 消息出口拦截器<br>
 * 主要将租户信息赋值到出站消息中
 *
 */
public class CloudtMessagingOutputInterceptor implements ChannelInterceptor {
    private static final Logger log = LogManager.getLogger(CloudtMessagingOutputInterceptor.class);

    private final TenantClientProvider tenantClientProvider;

    public CloudtMessagingOutputInterceptor(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        // 默认租户ID
        Long tenantId = TenantConstant.DEFAULT_TENANT_ID;

        // When tenancy is off, every message is tagged with the default tenant id.
        if (tenantClientProvider.enabledTenant()) {
            SysTenantDTO tenant = TenantClient.getSessionTenant();
            // 如果没有租户信息，则原样发送消息，不添加租户头
            if (tenant == null) {
                // With tenancy on but no session tenant, the message is sent without a tenant
                // header, so the consumer runs without tenant context.
                return message;
            }

            tenantId = tenant.getId();
        }


        final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        // setHeaderIfAbsent keeps any tenant id the message already carries and writes the id as a
        // String.
        headerAccessor.setHeaderIfAbsent("current_tenant_id", tenantId.toString());
        // A new message is built from the original payload plus the accessor's headers, so the
        // added header is included in what is sent.
        return MessageBuilder
                .withPayload(message.getPayload())
                .copyHeaders(headerAccessor.getMessageHeaders())
                .build();
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        if (ex == null) {
            // The lambdas defer the header lookups until info logging is known to be enabled.
            log.info("MQ消息【{}】已发送，所属租户{}！",
                    () -> message.getHeaders().getId(), () -> message.getHeaders().get("current_tenant_id"));
        } else {
            log.error("MQ消息发送失败：", ex);
        }
    }
}
