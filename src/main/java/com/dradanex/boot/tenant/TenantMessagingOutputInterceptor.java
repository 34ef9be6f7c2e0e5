package com.dradanex.boot.tenant;

import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.tenant.TenantClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**<p>租户消息的输出拦截器</p>
 */

class TenantMessagingOutputInterceptor implements ChannelInterceptor {
    private static final Logger log = LogManager.getLogger(TenantMessagingOutputInterceptor.class);

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        SysTenantDTO tenant = TenantClient.getSessionTenant();
        if (tenant == null) {
            return message;
        }

        final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        headerAccessor.setHeaderIfAbsent("current_tenant_id", tenant.getId());

        return MessageBuilder.withPayload(message.getPayload()).
                copyHeaders(headerAccessor.getMessageHeaders()).build();
    }

    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        // 日志记录
        if (ex == null) {
            log.info("MQ消息【{}】发送成功，所属租户{}！", () -> message.getHeaders().getId(),
                    () -> message.getHeaders().get("current_tenant_id"));
        } else {
            log.error("MQ消息发送失败：", ex);
        }
    }
}
