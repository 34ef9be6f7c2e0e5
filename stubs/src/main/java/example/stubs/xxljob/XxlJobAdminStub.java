package example.stubs.xxljob;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：XXL-Job调度中心（xxl-job-admin）。
 * <p>
 * 只应答执行器调用的注册、注销及回调接口（api/registry、api/registryRemove、api/callback），保留收到的内容；
 * 不做调度，任务通过执行器自身的 /run 触发。
 */
@RestController
@RequestMapping("/stub/xxl-job-admin/api")
public class XxlJobAdminStub {

    private final List<Map<String, Object>> registries = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> callbacks = new CopyOnWriteArrayList<>();

    @PostMapping("/{operation:registry|registryRemove}")
    public Map<String, Object> registry(@PathVariable String operation, @RequestBody Map<String, Object> registryParam) {
        if ("registry".equals(operation)) {
            registries.add(registryParam);
        } else {
            registries.removeIf(r -> r.get("registryValue").equals(registryParam.get("registryValue")));
        }
        return Map.of("code", 200);
    }

    @PostMapping("/callback")
    public Map<String, Object> callback(@RequestBody List<Map<String, Object>> callbackParams) {
        callbacks.addAll(callbackParams);
        return Map.of("code", 200);
    }

    public List<Map<String, Object>> getRegistries() {
        return registries;
    }

    public List<Map<String, Object>> getCallbacks() {
        return callbacks;
    }
}
