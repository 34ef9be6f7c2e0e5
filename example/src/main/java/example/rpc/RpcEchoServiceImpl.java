package example.rpc;

import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * 示例的Dubbo服务提供方
 */
@DubboService
public class RpcEchoServiceImpl implements RpcEchoService {

    @Override
    public Map<String, String> echo() {
        return RpcEchoController.currentContext();
    }

    @Override
    public long sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return millis;
    }
}
