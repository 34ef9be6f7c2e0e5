package example.webservice;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceProvider;

import javax.jws.WebService;

import org.springframework.stereotype.Component;

/**
 * 示例SOAP服务的实现，发布在 {elitesland.webservice.service-path}/order
 */
@Component
@WebServiceProvider(path = "/order")
@WebService(serviceName = "OrderQueryService", targetNamespace = OrderQueryService.NAMESPACE,
        endpointInterface = "example.webservice.OrderQueryService")
public class OrderQueryServiceImpl implements OrderQueryService {

    @Override
    public String queryStatus(String orderNo) {
        return orderNo.startsWith("P") ? orderNo + "：已支付" : orderNo + "：待支付";
    }
}
