package example.rpc;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * 示例的OpenFeign客户端：另一服务（cloudt-example-peer，服务发现配置指向本机的实例），经负载均衡以HTTP调用
 */
@FeignClient(name = "cloudt-example-peer", contextId = "rpcEchoRemoteClient")
public interface RpcEchoRemoteClient {

    /**
     * @return 提供方看到的上下文
     */
    @GetMapping("/api/rpc/echo")
    Map<String, String> echo();
}
