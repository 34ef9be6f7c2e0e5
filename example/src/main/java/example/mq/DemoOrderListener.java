package example.mq;

import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import com.dradanex.boot.mq.MessageQueueListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * 示例：订单消息的监听器，记下收到的消息及消费时的租户、日志跟踪号；金额为负的订单消费失败
 */
@Component
public class DemoOrderListener implements MessageQueueListener<DemoOrderMessage> {

    public static final String CHANNEL = "demo_order_created";

    private final List<Consumed> consumed = new CopyOnWriteArrayList<>();

    @Override
    public String[] channels() {
        return new String[]{CHANNEL};
    }

    @Override
    public void onConsume(String channel, DemoOrderMessage message) {
        if (message.getAmount() < 0) {
            throw new IllegalArgumentException("订单金额不能为负：" + message.getOrderNo());
        }
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        consumed.add(new Consumed(message, tenant == null ? null : tenant.getTenantCode(),
                MDC.get(AbstractLogTraceHandler.MDC_TRACE_ID), Thread.currentThread().getName()));
    }

    public List<Consumed> getConsumed() {
        return consumed;
    }

    /**
     * 消费的消息
     *
     * @param message    消息
     * @param tenantCode 消费时的租户
     * @param traceId    消费时的日志跟踪号
     * @param thread     消费的线程
     */
    public record Consumed(DemoOrderMessage message, String tenantCode, String traceId, String thread) {
    }
}
