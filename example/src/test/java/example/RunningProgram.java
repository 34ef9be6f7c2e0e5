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

import org.springframework.context.ConfigurableApplicationContext;

/**
 * 测试共用的运行中的示例程序：经main方法启动一次，并记录启动时的输出
 */
public final class RunningProgram {

    private static ConfigurableApplicationContext context;
    private static int port;
    private static String startupOutput;

    private RunningProgram() {
    }

    public static synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            port = freePort();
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
                ExampleApplication.main(new String[]{"--server.port=" + port});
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

    public static String startupOutput() {
        context();
        return startupOutput;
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

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
