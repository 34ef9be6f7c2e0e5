package example.webservice.dynamic;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

/**
 * 订单状态查询的客户端（按WSDL动态调用），启动时读取 order-wsdl 配置的WSDL
 */
@WebServiceConsumer(javaServer = false, addressKey = "order-wsdl")
public interface OrderQueryDynamicClient {

    String queryStatus(String orderNo);
}
