package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.dradanex.boot.CloudtSpringContextHolder;
import com.dradanex.boot.auth.provider.provider.alipay.AlipayTool;
import com.dradanex.boot.auth.provider.provider.wechat.WechatTool;

import java.util.function.Consumer;
import java.util.stream.Stream;

import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 测试共用的运行中的示例程序：经main方法启动一次，并记录启动时的输出
 */
public final class RunningProgram {

    private static ConfigurableApplicationContext context;
    private static int port;
    private static int jobPort;
    private static String startupOutput;

    private RunningProgram() {
    }

    public static synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            port = freePort();
            jobPort = freePort();
            PrintStream original = System.out;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    original.write(b, off, len);
                    buffer.write(b, off, len);
                }
            }, true, StandardCharsets.UTF_8));
            try {
                ExampleApplication.main(new String[]{"--server.port=" + port, "--elitesland.xxl-job.port=" + jobPort,
                        "--dubbo.protocol.port=" + freePort(), "--spring.ldap.embedded.port=" + freePort()});
                context = (ConfigurableApplicationContext) CloudtSpringContextHolder.getApplicationContext();
            } finally {
                System.setOut(original);
            }
            startupOutput = buffer.toString(StandardCharsets.UTF_8);
        }
        return context;
    }

    public static int port() {
        context();
        return port;
    }

    /**
     * @return XXL-Job执行器的端口
     */
    public static int jobPort() {
        context();
        return jobPort;
    }

    public static String startupOutput() {
        context();
        return startupOutput;
    }

    /**
     * 启动程序的另一个实例（经main方法），执行后关闭，并将框架的静态上下文恢复为第一个实例
     *
     * @param action 使用另一个实例
     * @param args   另一个实例的启动参数，端口已设置
     */
    public static void withAnotherInstance(Consumer<ConfigurableApplicationContext> action, String... args) {
        ConfigurableApplicationContext first = context();
        String[] allArgs = Stream.concat(Stream.of("--server.port=" + freePort(), "--elitesland.xxl-job.enabled=false",
                        // Dubbo 的模型在同一 JVM 中共用，另一实例关闭时会销毁它
                        "--dubbo.enabled=false",
                        // 客户端token在静态的ClientTokenHolder中，另一实例不刷新它（否则留下另一实例签发的token）
                        "--elitesland.authorization.sdk.cas-client.enabled=false",
                        "--spring.ldap.embedded.port=" + freePort()),
                Stream.of(args)).toArray(String[]::new);
        // CXF的动态客户端会替换线程的上下文类加载器，另一实例启动后恢复
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // 启动失败时也恢复为第一个实例
            ExampleApplication.main(allArgs);
            try (ConfigurableApplicationContext another = (ConfigurableApplicationContext) CloudtSpringContextHolder.getApplicationContext()) {
                action.accept(another);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
            // 微信、支付宝接口的地址在单例WechatTool、静态的AlipayTool中
            WechatTool.getInstance().setServerUrl(first.getEnvironment().getProperty("elitesland.authorization.provider.wechat.server-url"));
            AlipayTool.setServerUrl(first.getEnvironment().getProperty("elitesland.authorization.provider.alipay.server-url"));
            ((ApplicationContextAware) first.getBean("com.dradanex.boot.CloudtSpringContextAutoConfiguration")).setApplicationContext(first);
            WebServer webServer = ((ServletWebServerApplicationContext) first).getWebServer();
            first.publishEvent(new ServletWebServerInitializedEvent(webServer, (ServletWebServerApplicationContext) first));
        }
    }

    /**
     * GET请求程序的接口
     *
     * @param path    路径
     * @param headers 请求头（名称、值交替）
     * @return 响应
     */
    public static HttpResponse<String> get(String path, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path)).GET();
        if (headers.length > 0) {
            builder.headers(headers);
        }
        HttpRequest request = builder.build();
        try {
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
