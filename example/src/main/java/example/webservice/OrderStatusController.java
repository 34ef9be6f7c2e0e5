package example.webservice;

import com.dradanex.cloudt.common.base.ApiResult;
import example.webservice.client.OrderQueryClient;
import example.webservice.dynamic.OrderQueryDynamicClient;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 经SOAP客户端查询订单状态：consumer-packages 含 example.webservice.dynamic 时按WSDL动态调用，否则为静态代理的客户端
 */
@RestController
@RequestMapping("/demo/webservice")
public class OrderStatusController {

    private final ObjectProvider<OrderQueryClient> client;
    private final ObjectProvider<OrderQueryDynamicClient> dynamicClient;

    public OrderStatusController(ObjectProvider<OrderQueryClient> client, ObjectProvider<OrderQueryDynamicClient> dynamicClient) {
        this.client = client;
        this.dynamicClient = dynamicClient;
    }

    @GetMapping("/orders/{orderNo}/status")
    public ApiResult<String> status(@PathVariable String orderNo) {
        OrderQueryDynamicClient dynamic = dynamicClient.getIfAvailable();
        return ApiResult.ok(dynamic == null ? client.getObject().queryStatus(orderNo) : dynamic.queryStatus(orderNo));
    }
}
