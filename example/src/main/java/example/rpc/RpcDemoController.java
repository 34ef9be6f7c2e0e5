package example.rpc;

import com.dradanex.cloudt.common.base.ApiResult;

import java.util.Map;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 调用方：经OpenFeign、Dubbo调用本程序中的服务；请求头cloudt_traceId由访问日志放入MDC
 */
@RestController
@RequestMapping("/api/rpc")
public class RpcDemoController {

    private final RpcEchoClient echoClient;
    private final RpcEchoRemoteClient echoRemoteClient;

    /**
     * 直连本程序的Dubbo服务
     */
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", check = false)
    private RpcEchoService echoService;

    /**
     * 超时较短的引用
     */
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", check = false, timeout = 300, retries = 0)
    private RpcEchoService shortTimeoutEchoService;

    /**
     * 没有提供方在运行的地址
     */
    @DubboReference(url = "dubbo://127.0.0.1:1", check = false, retries = 0)
    private RpcEchoService offlineEchoService;

    public RpcDemoController(RpcEchoClient echoClient, RpcEchoRemoteClient echoRemoteClient) {
        this.echoClient = echoClient;
        this.echoRemoteClient = echoRemoteClient;
    }

    @GetMapping("/feign/local")
    public Map<String, String> feignLocal() {
        return echoClient.echo();
    }

    @GetMapping("/feign/local-check")
    public ApiResult<String> feignLocalCheck(@RequestParam("code") String code) {
        return echoClient.check(code);
    }

    @GetMapping("/feign/remote")
    public Map<String, String> feignRemote() {
        return echoRemoteClient.echo();
    }

    @GetMapping("/dubbo/echo")
    public Map<String, String> dubboEcho() {
        return echoService.echo();
    }

    @GetMapping("/dubbo/slow")
    public long dubboSlow() {
        return shortTimeoutEchoService.sleep(1000);
    }

    @GetMapping("/dubbo/offline")
    public Map<String, String> dubboOffline() {
        return offlineEchoService.echo();
    }
}
