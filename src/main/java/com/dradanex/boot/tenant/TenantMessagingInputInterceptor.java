package com.dradanex.boot.tenant;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**<p>租户消息的输入拦截器</p>
 */
class TenantMessagingInputInterceptor implements ChannelInterceptor {

    private static final Logger log = LogManager.getLogger(TenantMessagingInputInterceptor.class);

    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        // 取当前租户
        final Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            SysTenantDTO tenant = TenantClient.getTenant(tenantId);
            if (tenant == null) {
                throw new BusinessException("MQ消息【" + obtainMessageId(message) + "】处理失败，" + "未找到租户：" + tenantId);
            }
            // 设置当前租户
            TenantContextHolder.setCurrentTenant(tenant);
        }
        // 日志记录
        log.info("MQ消息【{}】消费...", obtainMessageId(message));

        return message;
    }

    @Override
    public void afterSendCompletion(@NonNull Message<?> message, @NonNull MessageChannel channel, boolean sent, Exception ex) {
        // 清除当前租户
        final Long tenantId = obtainTenantId(message);
        if (tenantId != null) {
            TenantContextHolder.clearCurrentTenant();
        }

        // 日志记录
        if (ex == null) {
            log.info("MQ消息【{}】接收处理成功，所属租户{}", () -> obtainMessageId(message), () -> tenantId);
        } else {
            log.error("MQ消息【" + obtainMessageId(message) + "】接收处理失败，所属租户" + tenantId, ex);
        }
    }

    /** 取当前消息的ID */
    private String obtainMessageId(Message<?> message) {
        return ObjectUtil.defaultIfNull(message.getHeaders().getId(), "").toString();
    }

    /** 取当前消息的租户ID */
    private Long obtainTenantId(Message<?> message) {
        Object tenantId = message.getHeaders().get("current_tenant_id");
        if(tenantId == null){
            return null;
        }
        return (tenantId instanceof Long) ? (Long)tenantId : Long.parseLong(tenantId.toString());
    }
}
