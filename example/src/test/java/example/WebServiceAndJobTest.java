package example;

import static org.assertj.core.api.Assertions.assertThat;

import example.stubs.xxljob.XxlJobAdminStub;
import example.webservice.client.OrderQueryClient;
import example.webservice.dynamic.OrderQueryDynamicClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * SOAP服务与XXL-Job执行器
 */
@ExtendWith(OutputCaptureExtension.class)
class WebServiceAndJobTest {

    @Test
    void soapServicePublishedAndCalledByStaticClient() {
        ConfigurableApplicationContext context = RunningProgram.context();
        assertThat(RunningProgram.get("/services/order?wsdl").body()).contains("wsdl:definitions").contains("queryStatus");
        assertThat(RunningProgram.startupOutput()).contains("可访问WebService API：http://").contains(RunningProgram.port() + "/services");

        OrderQueryClient client = context.getBean("example.webservice.client.OrderQueryClientWsProxy", OrderQueryClient.class);
        assertThat(client.queryStatus("P1001")).isEqualTo("P1001：已支付");
        assertThat(client.queryStatus("S1002")).isEqualTo("S1002：待支付");
    }

    @Test
    void badRequestOfWebServiceApiBecomesApiResult400() {
        assertThat(RunningProgram.get("/demo/web/bad-request").body()).contains("\"code\":400").contains("WebService请求异常")
                .doesNotContain("订单号格式错误");
    }

    @Test
    void dynamicClientReadsWsdlOfAnotherInstance() {
        RunningProgram.context();
        // 第二个实例启动时读取第一个实例的WSDL
        RunningProgram.withAnotherInstance(second -> {
            OrderQueryDynamicClient client = second.getBean(OrderQueryDynamicClient.class);
            assertThat(client.queryStatus("P2001")).isEqualTo("P2001：已支付");
        }, "--elitesland.webservice.consumer-packages=example.webservice.dynamic",
                "--elitesland.webservice.consumer-addresses[0].address-key=order-wsdl",
                "--elitesland.webservice.consumer-addresses[0].address=http://127.0.0.1:" + RunningProgram.port() + "/services/order?wsdl");
        assertThat(com.dradanex.boot.SpringContextHolder.getWebServerUrl()).endsWith(":" + RunningProgram.port());
    }

    @Test
    void triggeredJobSeesParamAndTraceId(CapturedOutput output) throws Exception {
        XxlJobAdminStub admin = RunningProgram.context().getBean(XxlJobAdminStub.class);
        for (int i = 0; i < 50 && admin.getRegistries().isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(200);
        }
        assertThat(admin.getRegistries()).anySatisfy(r -> assertThat(r)
                .containsEntry("registryKey", "cloudt-example")
                .containsEntry("registryValue", "http://127.0.0.1:" + RunningProgram.jobPort() + "/"));

        String trigger = "{\"jobId\":1,\"executorHandler\":\"demoCloseOrders\",\"executorParams\":\"timeout=30\","
                + "\"executorBlockStrategy\":\"SERIAL_EXECUTION\",\"executorTimeout\":0,\"logId\":77,"
                + "\"logDateTime\":" + System.currentTimeMillis() + ",\"glueType\":\"BEAN\",\"broadcastIndex\":0,\"broadcastTotal\":1}";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + RunningProgram.jobPort() + "/run"))
                .header("XXL-JOB-ACCESS-TOKEN", "cloudt-example")
                .POST(HttpRequest.BodyPublishers.ofString(trigger)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.body()).contains("\"code\":200");

        for (int i = 0; i < 50 && admin.getCallbacks().stream().noneMatch(c -> c.get("logId").equals(77.0) || c.get("logId").equals(77)); i++) {
            TimeUnit.MILLISECONDS.sleep(200);
        }
        Map<String, Object> callback = admin.getCallbacks().get(admin.getCallbacks().size() - 1);
        assertThat(callback.get("handleCode")).isIn(200, 200.0);
        assertThat(callback.get("handleMsg")).isEqualTo("已处理：timeout=30");
        assertThat(output.getOut()).containsPattern("\\[xxljob_[0-9a-f]{32}\\].*关闭超时订单，参数：timeout=30");
    }
}
