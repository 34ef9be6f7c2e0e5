package example.security;

import com.dradanex.boot.auth.cas.UserSourceProvider;
import com.dradanex.boot.auth.cas.model.AuthUserDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 待同步至统一身份认证中心的本地用户：同步成功后记录认证中心的用户ID
 */
@Component
public class DemoUserSourceProvider implements UserSourceProvider {

    private final ConcurrentLinkedQueue<AuthUserDTO> pending = new ConcurrentLinkedQueue<>();
    private final Map<String, Long> synced = new ConcurrentHashMap<>();
    private final AtomicInteger queries = new AtomicInteger();

    /**
     * 新增本地用户，待同步
     *
     * @param user 用户
     */
    public void add(AuthUserDTO user) {
        pending.add(user);
    }

    public Map<String, Long> getSynced() {
        return synced;
    }

    /**
     * 查询待同步用户的次数
     */
    public int getQueries() {
        return queries.get();
    }

    /**
     * 移除待同步的用户
     */
    public void remove(AuthUserDTO user) {
        pending.remove(user);
    }

    @Override
    public List<AuthUserDTO> queryUserList(int size) {
        queries.incrementAndGet();
        return pending.stream().limit(size).collect(Collectors.toList());
    }

    @Override
    public void successCallback(HashMap<String, Long> result) {
        synced.putAll(result);
        pending.removeIf(user -> result.containsKey(user.getUsername()));
    }
}
