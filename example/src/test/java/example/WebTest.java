package example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.crypto.digest.MD5;

import com.dradanex.boot.web.config.CustomReactiveWebConfig;
import com.dradanex.boot.web.config.trace.ReactiveWebLogTraceHandler;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Web：全局异常处理、接口签名、枚举参数、请求重复标识、BigDecimal格式化、OpenAPI文档、knife4j分组
 */
class WebTest {

    @Test
    void exceptionsBecomeApiResults() {
        assertThat(post("/demo/web/orders", "{bad", "Content-Type", "application/json").body())
                .contains("\"code\":400001").containsPattern("\"errorNo\":\"\\d{17}\"");
        assertThat(post("/demo/web/orders", "{\"name\":\" \",\"quantity\":0}", "Content-Type", "application/json").body())
                .contains("\"code\":400002").contains("名称不能为空").contains("数量至少为1").contains(";");
        assertThat(RunningProgram.get("/demo/web/orders").body()).contains("\"code\":405");
        assertThat(send(HttpRequest.newBuilder(uri("/demo/web/text")).header("Accept", "application/json")).body())
                .contains("\"code\":415").contains("text/plain");
        assertThat(post("/demo/web/orders", "x", "Content-Type", "text/plain").body())
                .contains("\"code\":415").contains("application/json");
        assertThat(RunningProgram.get("/demo/web/business?code=4321").body()).contains("\"code\":4321").contains("余额不足");
        assertThat(RunningProgram.get("/demo/web/error").body()).contains("\"code\":500001").doesNotContain("出错了");
        // 先经CustomExceptionTranslate
        assertThat(RunningProgram.get("/demo/web/unsupported").body()).contains("\"code\":501").contains("暂不支持导出")
                .containsPattern("\"errorNo\":\"\\d{17}\"");
    }

    @Test
    void signedCallsPassAndBadSignaturesAreRefused() {
        RestTemplate signable = RunningProgram.context().getBean("restTemplateCloudtSignable", RestTemplate.class);
        String base = "http://127.0.0.1:" + RunningProgram.port();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        ApiResult<String> posted = signable.exchange(base + "/demo/web/signed", HttpMethod.POST, new HttpEntity<>("{\"no\":1}", headers),
                new ParameterizedTypeReference<ApiResult<String>>() {
                }).getBody();
        assertThat(posted.getCode()).isEqualTo(200);
        assertThat(posted.getData()).isEqualTo("{\"no\":1}");
        assertThat(signable.getForObject(base + "/demo/web/signed?no=7", String.class)).contains("\"code\":200").contains("\"data\":\"7\"");
        // multipart请求不经包装，签名与验签都取url参数字符串
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("no", "9");
        HttpHeaders multipart = new HttpHeaders();
        multipart.setContentType(MediaType.MULTIPART_FORM_DATA);
        assertThat(signable.postForObject(base + "/demo/web/signed?no=9", new HttpEntity<>(parts, multipart), String.class))
                .doesNotContain("\"code\":461");

        assertThat(post("/demo/web/signed", "{\"no\":1}", "Content-Type", "application/json").body()).contains("\"code\":461");
        assertThat(send(HttpRequest.newBuilder(uri("/demo/web/signed?no=7")).header("signature", "AAAA")
                .header("timestamp", "1").header("random", "2")).body()).contains("\"code\":461");
        // 未标注验签的接口不受影响
        assertThat(RunningProgram.get("/demo/orders/missing").body()).contains("\"code\":500");
    }

    @Test
    void enumParametersAreTrimmedBlankIsNullUnknownRefused() {
        assertThat(RunningProgram.get("/demo/web/rounding?mode=%20DOWN%20").body()).contains("\"data\":\"DOWN\"");
        assertThat(RunningProgram.get("/demo/web/rounding?mode=%20%20").body()).contains("\"code\":200").contains("\"data\":null");
        assertThat(RunningProgram.get("/demo/web/rounding?mode=SIDEWAYS").body())
                .contains("\"code\":400002").contains("Unsupported enumeration values: SIDEWAYS");
    }

    @Test
    void repeatKeyIsHeaderOrDigestOfRequest() {
        assertThat(post("/demo/web/repeat-key", "{}", "X-Cloudt-Repeat", "abc").body()).contains("\"data\":\"abc\"");

        String first = post("/demo/web/repeat-key?q=1", "{\"a\":1}", "Content-Type", "application/json").body();
        String url = "http://127.0.0.1:" + RunningProgram.port() + "/demo/web/repeat-key";
        String digest = MD5.create().digestHex(":&{\"a\":1}:&" + url + ":&q=1:&emptyUser");
        assertThat(first).contains("\"data\":\"" + digest + "\"");
        assertThat(post("/demo/web/repeat-key?q=1", "{\"a\":2}", "Content-Type", "application/json").body()).doesNotContain(digest);
        assertThat(post("/demo/web/repeat-key?q=2", "{\"a\":1}", "Content-Type", "application/json").body()).doesNotContain(digest);
    }

    @Test
    void customBigDecimalFormatUsesItsScaleAndRounding() {
        assertThat(RunningProgram.get("/demo/orders/1?amount=12.3456").body()).contains("\"amount\":12.35").contains("\"rate\":12.3}");
    }

    @Test
    void openApiOverRpc() {
        String path = "/rpc/cloudt/swagger/openapi";
        assertThat(RunningProgram.get(path + "/getOpenApi").body())
                .contains("\"code\":200").contains("\"openapi\":\"3.0.3\"").contains("\"/demo/web/orders\"");
        assertThat(RunningProgram.get(path + "/getOpenApiJson").body()).contains("\\\"/demo/web/signed\\\"");
        assertThat(RunningProgram.get(path + "/getOpenApiJsonPretty").body()).contains("\\n  \\\"openapi\\\" : \\\"3.0.3\\\"");
    }

    @Test
    void knife4jGroupBuiltByBaseSwaggerConfig() {
        assertThat(RunningProgram.get("/swagger-resources").body()).contains("\"name\":\"示例\"");
        assertThat(RunningProgram.get("/v3/api-docs?group=%E7%A4%BA%E4%BE%8B").body())
                .contains("\"/demo/web/rounding\"").doesNotContain("/rpc/cloudt/swagger/openapi");
        assertThat(RunningProgram.get("/doc.html").statusCode()).isEqualTo(200);
        assertThat(RunningProgram.startupOutput()).contains("/doc.html");
    }

    @Test
    void reactiveLogTraceIsNotInTheServletProgram() {
        ConfigurableApplicationContext context = RunningProgram.context();
        assertThat(context.getBeansOfType(CustomReactiveWebConfig.class)).isEmpty();
        assertThat(context.getBeansOfType(ReactiveWebLogTraceHandler.class)).isEmpty();
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + RunningProgram.port() + path);
    }

    private static HttpResponse<String> post(String path, String body, String header, String value) {
        return send(HttpRequest.newBuilder(uri(path)).header(header, value).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
