package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.cloudt.common.base.ApiResult;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * 程序返回的JSON、结果封装、服务信息及HTTP客户端
 */
@ExtendWith(OutputCaptureExtension.class)
class CoreWebTest {

    @Test
    void jsonCarriesLongAsStringAndFormattedDates() {
        HttpResponse<String> response = RunningProgram.get("/demo/orders/1234567890123456789?amount=12.3456");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body())
                .contains("\"id\":\"1234567890123456789\"")
                .contains("\"createTime\":\"2026-12-10 08:30:15\"")
                .contains("\"orderDate\":\"2026-12-10\"")
                .contains("\"payTime\":\"1970-01-01 00:00:00\"")
                // 金额按配置保留2位小数
                .contains("\"amount\":12.35")
                .contains("\"success\":true")
                .contains("\"code\":200");
    }

    @Test
    void failureEnvelope() {
        HttpResponse<String> response = RunningProgram.get("/demo/orders/missing");

        assertThat(response.body())
                .contains("\"success\":false")
                .contains("\"code\":500")
                .contains("\"msg\":\"订单不存在\"")
                .doesNotContain("displayType");
    }

    @Test
    void actuatorInfoShowsFrameworkVersion() {
        assertThat(RunningProgram.get("/actuator/info", "Authorization", AuthTokens.admin()).body())
                .contains("\"Cloudt-Boot-Version\":\"3.3.0\"")
                .contains("Cpu-Processors");
    }

    @Test
    void dynamicRestTemplateResolvesServiceName(CapturedOutput output) {
        RunningProgram.context();
        RestTemplate restTemplate = RestTemplateFactory.dynamicInstance(null, "cloudt-example");

        ApiResult<Map<String, Object>> result = restTemplate.exchange("http://cloudt-example/demo/orders/5?amount=1",
                HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<Map<String, Object>>>() {
                }).getBody();

        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getData()).containsEntry("id", "5");
        assertThat(output.getOut()).contains("new request uri is: http://127.0.0.1:" + RunningProgram.port() + "/demo/orders/5");
    }
}
