package example.webservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * 示例SOAP服务：订单状态查询
 */
@WebService(name = "OrderQueryService", targetNamespace = OrderQueryService.NAMESPACE)
public interface OrderQueryService {

    String NAMESPACE = "http://webservice.example/";

    @WebMethod
    String queryStatus(@WebParam(name = "orderNo") String orderNo);
}
