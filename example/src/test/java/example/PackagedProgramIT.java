package example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * 以README的方式（java -jar）启动打包的程序：依赖在嵌套的jar中时，按WSDL动态调用的客户端也能编译由WSDL生成的类
 */
class PackagedProgramIT {

    @Test
    void dynamicWebServiceClientInPackagedProgram() throws Exception {
        int port = RunningProgram.freePort();
        // WSDL中服务的地址即该程序自身（程序启动时读取WSDL，此时还未发布服务）
        Path wsdl = Files.createTempFile("order", ".wsdl");
        try (InputStream in = getClass().getResourceAsStream("/webservice/order.wsdl")) {
            Files.writeString(wsdl, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{port}", String.valueOf(port)));
        }
        Path output = Files.createTempFile("packaged-program", ".log");
        Process program = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-jar",
                System.getProperty("packaged-program"), "--server.port=" + port, "--elitesland.xxl-job.enabled=false",
                "--dubbo.protocol.port=" + RunningProgram.freePort(), "--spring.ldap.embedded.port=" + RunningProgram.freePort(),
                "--elitesland.webservice.consumer-packages=example.webservice.dynamic",
                "--elitesland.webservice.consumer-addresses[0].address-key=order-wsdl",
                "--elitesland.webservice.consumer-addresses[0].address=" + wsdl.toUri())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try {
            // 等到服务已发布
            boolean published = false;
            for (int i = 0; i < 300 && !published && program.isAlive(); i++) {
                try {
                    published = get(port, "/services/order?wsdl").statusCode() == 200;
                } catch (IOException notStarted) {
                    // 未启动完成
                }
                TimeUnit.SECONDS.sleep(1);
            }
            assertThat(published).as(Files.readString(output)).isTrue();
            assertThat(get(port, "/demo/webservice/orders/P100/status").body()).contains("P100：已支付");
        } finally {
            program.destroy();
            program.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static HttpResponse<String> get(int port, String path) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
}
