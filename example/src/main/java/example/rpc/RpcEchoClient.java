package example.rpc;

import com.dradanex.cloudt.common.base.ApiResult;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 示例的OpenFeign客户端：服务为当前应用，调用时直接使用本地的实现{@link RpcEchoController}
 */
@FeignClient(name = "${spring.application.name}", contextId = "rpcEchoClient")
public interface RpcEchoClient {

    /**
     * @return 提供方看到的上下文（用户、token、租户、跟踪号、请求路径）
     */
    @GetMapping("/api/rpc/echo")
    Map<String, String> echo();

    /**
     * 校验编码，不是以“C”开头时抛出业务异常
     */
    @GetMapping("/api/rpc/check")
    ApiResult<String> check(@RequestParam("code") String code);
}
