package example.rpc;

import java.util.Map;

/**
 * 示例的Dubbo服务
 */
public interface RpcEchoService {

    /**
     * @return 提供方看到的上下文（用户、token、租户、跟踪号）
     */
    Map<String, String> echo();

    /**
     * 等待后返回
     *
     * @param millis 等待的毫秒数
     * @return 等待的毫秒数
     */
    long sleep(long millis);
}
