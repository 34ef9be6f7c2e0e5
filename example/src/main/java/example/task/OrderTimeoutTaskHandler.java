package example.task;

import com.dradanex.boot.task.delay.common.DelayTaskHandler;
import com.dradanex.cloudt.core.task.delay.TaskInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 示例延时任务：订单超时关闭，保留处理过的订单号
 */
@Component
public class OrderTimeoutTaskHandler implements DelayTaskHandler<String> {
    private static final Logger logger = LoggerFactory.getLogger(OrderTimeoutTaskHandler.class);

    public static final String TASK_TYPE = "order_timeout";

    private final List<String> closedOrders = new CopyOnWriteArrayList<>();

    @Override
    public String[] supportType() {
        return new String[]{TASK_TYPE};
    }

    @Override
    public boolean execute(TaskInfo<String> taskInfo) {
        logger.info("关闭超时订单：{}，租户：{}", taskInfo.getPayload(), taskInfo.getTenantId());
        closedOrders.add(taskInfo.getPayload());
        return true;
    }

    public List<String> getClosedOrders() {
        return closedOrders;
    }
}
