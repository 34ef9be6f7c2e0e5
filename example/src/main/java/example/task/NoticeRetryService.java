package example.task;

import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.task.retry.AbstractRetryService;
import com.dradanex.boot.task.retry.RetryTask;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.stereotype.Service;

/**
 * 示例重试服务：重新发送失败的通知
 */
@Service
public class NoticeRetryService extends AbstractRetryService<RetryTask> {

    private final Set<String> sentNotices = new CopyOnWriteArraySet<>();

    public NoticeRetryService(NoticeRetryTaskProvider retryTaskProvider, TenantDataIsolateProvider tenantDataIsolateProvider) {
        super(retryTaskProvider, tenantDataIsolateProvider);
    }

    @Override
    protected boolean supportRetry() {
        return true;
    }

    @Override
    protected int retryTimes() {
        return 3;
    }

    @Override
    protected List<Duration> retryIntervals() {
        return List.of(Duration.ofSeconds(1), Duration.ofSeconds(5));
    }

    @Override
    protected Duration scheduleDelay() {
        return Duration.ofSeconds(2);
    }

    @Override
    protected void executeTask(RetryTask retryTask) {
        if (retryTask.getTaskId().startsWith("bad")) {
            throw new IllegalStateException("通知地址不可用");
        }
        sentNotices.add(retryTask.getTaskId());
    }

    public Set<String> getSentNotices() {
        return sentNotices;
    }
}
