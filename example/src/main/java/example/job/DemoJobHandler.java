package example.job;

import com.dradanex.boot.xxljob.common.XxlJobContext;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 示例定时任务
 */
@Component
public class DemoJobHandler {
    private static final Logger logger = LoggerFactory.getLogger(DemoJobHandler.class);

    @XxlJob("demoCloseOrders")
    public void closeOrders() {
        String param = XxlJobContext.getXxlJobContext().getJobParam();
        logger.info("关闭超时订单，参数：{}", param);
        XxlJobHelper.handleSuccess("已处理：" + param);
    }
}
