package example;

import static example.JpaTestSupport.tenant;
import static example.JpaTestSupport.user;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 请求的租户：用户的租户，其次X-Tenant-Id、X-Tenant-Code（受授权客户端限制）、子域名
 */
class TenantRequestTest {

    private static final String PATH = "/demo/tenant/current";

    @Test
    void tenantResolvedFromUserHeadersAndDomain() throws IOException {
        assertThat(RunningProgram.get(PATH).body()).contains("\"data\":null");
        assertThat(RunningProgram.get(PATH, "X-Tenant-Id", "1002").body()).contains("\"data\":\"t002\"");
        assertThat(RunningProgram.get(PATH, "X-Tenant-Id", "-1").body()).contains("\"data\":null");
        assertThat(RunningProgram.get(PATH, "X-Tenant-Id", "9999").body()).contains("\"success\":false", "获取当前租户失败");
        assertThat(RunningProgram.get(PATH, "X-Tenant-Code", "t001").body()).contains("\"data\":\"t001\"");
        assertThat(RunningProgram.get(PATH, "X-Tenant-Code", "t009").body()).contains("获取当前租户失败");

        // 用户的租户优先
        String token = AuthTokens.user("tenantUser", 601L, Duration.ofMinutes(10));
        RunningProgram.context().getBean(AuthenticationCache.class)
                .setUserDetail(token, user(601L, "租户用户", null, tenant("t001")), Duration.ofMinutes(10));
        assertThat(RunningProgram.get(PATH, "Authorization", AuthTokens.bearer(token), "X-Tenant-Id", "1002").body())
                .contains("\"data\":\"t001\"");

        // 授权客户端只能使用其授权的租户编码
        String client = AuthTokens.bearer(AuthTokens.sign(Map.of("sub", "cloudt-example", "yst_pt", "cli", "yst_au_tt", "t001,t002"),
                Duration.ofMinutes(10)));
        assertThat(RunningProgram.get(PATH, "Authorization", client, "X-Tenant-Code", "t002").body()).contains("\"data\":\"t002\"");
        assertThat(RunningProgram.get(PATH, "Authorization", client, "X-Tenant-Code", "t009").body()).contains("\"data\":null");

        assertThat(getWithHost("t002.example.test")).contains("\"data\":\"t002\"");
        assertThat(getWithHost("www.other.test")).contains("\"data\":null");
    }

    @Test
    void clientTokenOfProgramLimitsTenantCode() {
        String partner = AuthServer.json(AuthServer.post("/oauth2/token", "grant_type=client_credentials&client_id=partner-app"
                + "&client_secret=partner-secret").body()).get("access_token").asText();
        assertThat(RunningProgram.get(PATH, "Authorization", AuthTokens.bearer(partner), "X-Tenant-Code", "t002").body())
                .contains("\"data\":\"t001\"");
        assertThat(RunningProgram.get(PATH, "Authorization", AuthTokens.bearer(partner), "X-Tenant-Id", "1002").body())
                .contains("\"data\":null");
    }

    /**
     * 以指定的Host请求（HttpClient不允许设置Host）
     */
    private static String getWithHost(String host) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", RunningProgram.port())) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + PATH + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
