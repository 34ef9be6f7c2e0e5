package example.task;

import com.dradanex.boot.task.retry.RetryTask;
import com.dradanex.boot.task.retry.RetryTaskProvider;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 示例重试任务的存储（内存）：保留任务及其重试结果
 */
@Component
public class NoticeRetryTaskProvider implements RetryTaskProvider<RetryTask> {

    private final Map<String, RetryTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, String> results = new ConcurrentHashMap<>();

    public void save(RetryTask task) {
        tasks.put(task.getTaskId(), task);
    }

    @Override
    public List<RetryTask> queryTask(String lastTaskId, int pageSize) {
        return tasks.values().stream()
                .filter(t -> lastTaskId == null || t.getTaskId().compareTo(lastTaskId) > 0)
                .sorted(Comparator.comparing(RetryTask::getTaskId))
                .limit(pageSize)
                .collect(Collectors.toList());
    }

    @Override
    public void deleteTask(String taskId, String reason) {
        tasks.remove(taskId);
        results.put(taskId, "已删除：" + reason);
    }

    @Override
    public synchronized boolean trySend(String taskId, Integer version) {
        RetryTask task = tasks.get(taskId);
        if (task == null || task.getVersion() != version) {
            return false;
        }
        task.setVersion(version + 1);
        task.setRetryTimes(task.getRetryTimes() + 1);
        return true;
    }

    @Override
    public void updateRetryResult(String taskId, boolean success, String stackTrace) {
        if (success) {
            tasks.remove(taskId);
        }
        results.put(taskId, success ? "成功" : "失败");
    }

    public Map<String, String> getResults() {
        return results;
    }
}
