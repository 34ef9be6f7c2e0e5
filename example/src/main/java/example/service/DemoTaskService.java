package example.service;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 示例异步任务
 */
@Service
public class DemoTaskService {

    @Async
    public void importOrders(String file) {
        if (!file.endsWith(".xlsx")) {
            throw new IllegalArgumentException("不支持的文件：" + file);
        }
    }
}
