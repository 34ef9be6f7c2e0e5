package example;

import com.dradanex.boot.redis.util.RedisUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 测试用：调用程序的认证服务（表单POST、图形验证码、登录、解析token）
 */
final class AuthServer {

    static final ObjectMapper JSON = new ObjectMapper();

    private AuthServer() {
    }

    static HttpResponse<String> post(String path, String form, String... headers) {
        return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded"), form, headers);
    }

    static HttpResponse<String> send(HttpClient client, HttpRequest.Builder builder, String form, String... headers) {
        if (headers.length > 0) {
            builder.headers(headers);
        }
        HttpRequest request = (form == null ? builder.GET() : builder.POST(HttpRequest.BodyPublishers.ofString(form))).build();
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    static String url(String path) {
        return path.startsWith("http") ? path : "http://127.0.0.1:" + RunningProgram.port() + path;
    }

    /**
     * 图形验证码的参数，验证码的内容取自程序保存的
     */
    static String captcha() {
        String id = json(RunningProgram.get("/oauth/login/captcha").body()).at("/data/id").asText();
        Object text = RunningProgram.context().getBean(RedisUtils.class).get("yst_authorization:captcha:" + id);
        return "&capuid=" + id + "&captcha=" + text;
    }

    /**
     * 以图形验证码登录
     */
    static HttpResponse<String> login(String form, String... headers) {
        return post("/oauth/login", form + captcha(), headers);
    }

    /**
     * 授权码模式：以请求标识登录（password）后取得授权码
     *
     * @param authorizePath 授权地址（路径及参数）
     * @param login         登录参数
     * @return 重定向回客户端的地址
     */
    static String authorize(String authorizePath, String login) {
        HttpResponse<String> toLogin = RunningProgram.get(authorizePath);
        String reqId = toLogin.headers().firstValue("X-OAuth2-Urq").orElseThrow();
        HttpResponse<String> loggedIn = login(login, "X-OAuth2-Urq", reqId);
        return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(loggedIn.headers().firstValue("Location").orElseThrow())),
                null, "X-OAuth2-Urq", reqId).headers().firstValue("Location").orElseThrow();
    }

    static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        org.assertj.core.api.Assertions.assertThat(condition.getAsBoolean()).isTrue();
    }

    static String accessToken(HttpResponse<String> response) {
        return json(response.body()).at("/data/access_token").asText(null);
    }

    static JsonNode json(String body) {
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            throw new IllegalStateException(body, e);
        }
    }

    /**
     * JWT的头部（0）或内容（1）
     */
    static JsonNode jwtPart(String jwt, int part) {
        return json(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[part]), StandardCharsets.UTF_8));
    }
}
