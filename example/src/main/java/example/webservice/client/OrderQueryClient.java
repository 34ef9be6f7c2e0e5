package example.webservice.client;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import example.webservice.OrderQueryService;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * 订单状态查询的客户端（静态代理）
 */
@WebServiceConsumer(addressKey = "order")
@WebService(name = "OrderQueryService", targetNamespace = OrderQueryService.NAMESPACE)
public interface OrderQueryClient {

    @WebMethod
    String queryStatus(@WebParam(name = "orderNo") String orderNo);
}
