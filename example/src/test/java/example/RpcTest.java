package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.openfeign.config.CloudtOpenFeignProperties;
import com.dradanex.boot.util.JSONUtil;
import example.rpc.RpcEchoClient;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 远程调用：OpenFeign本地直接调用与经负载均衡的调用、Dubbo调用，传递用户、token、租户、跟踪号
 */
class RpcTest {

    @Test
    void feignClientOfThisApplicationCallsTheLocalBean() {
        String token = AuthTokens.user("rpc-local", 31L, Duration.ofMinutes(10));
        Map<?, ?> seen = call("/api/rpc/feign/local", token, "trace-local");
        // 未经HTTP：提供方看到的是调用方的请求
        assertThat(seen.get("path")).isEqualTo("/api/rpc/feign/local");
        assertThat(seen.get("username")).isEqualTo("rpc-local");
        assertThat(seen.get("tenant")).isEqualTo("t001");

        // throw-on-failure=false：失败转为ApiResult.fail
        String failed = RunningProgram.get("/api/rpc/feign/local-check?code=X1", "Authorization", AuthTokens.bearer(token)).body();
        assertThat(failed).contains("\"code\":400101").contains("编码不合法：X1");
        assertThat(RunningProgram.get("/api/rpc/feign/local-check?code=C1", "Authorization", AuthTokens.bearer(token)).body())
                .contains("\"code\":200").contains("\"data\":\"C1\"");

        // 抛出异常时抛出的是实现抛出的业务异常
        CloudtOpenFeignProperties properties = RunningProgram.context().getBean(CloudtOpenFeignProperties.class);
        properties.setThrowOnFailure(true);
        try {
            assertThatThrownBy(() -> RunningProgram.context().getBean(RpcEchoClient.class).check("X2"))
                    .isInstanceOfSatisfying(BusinessException.class, e -> assertThat(e.getCode()).isEqualTo(400101));
        } finally {
            properties.setThrowOnFailure(false);
        }
    }

    @Test
    void feignCallThroughLoadBalancerCarriesContext() {
        String token = AuthTokens.user("rpc-remote", 32L, Duration.ofMinutes(10));
        Map<?, ?> seen = call("/api/rpc/feign/remote", token, "trace-remote");
        assertThat(seen.get("path")).isEqualTo("/api/rpc/echo");
        assertThat(seen.get("username")).isEqualTo("rpc-remote");
        assertThat(seen.get("token")).isEqualTo(token);
        assertThat(seen.get("tenant")).isEqualTo("t001");
        assertThat(seen.get("traceId")).isEqualTo("trace-remote");
        // 没有跟踪号时生成
        assertThat((String) call("/api/rpc/feign/remote", token, null).get("traceId")).startsWith("cloudt-example");
    }

    @Test
    void dubboCallCarriesContextToTheProvider() {
        String token = AuthTokens.user("rpc-dubbo", 33L, Duration.ofMinutes(10));
        Map<?, ?> seen = call("/api/rpc/dubbo/echo", token, "trace-dubbo");
        assertThat((String) seen.get("thread")).startsWith("DubboServerHandler");
        assertThat(seen.get("username")).isEqualTo("rpc-dubbo");
        assertThat(seen.get("token")).isEqualTo(token);
        assertThat(seen.get("tenant")).isEqualTo("t001");
        assertThat(seen.get("traceId")).isEqualTo("trace-dubbo");
    }

    @Test
    void dubboFailuresBecomeApiResults() {
        String bearer = AuthTokens.bearer(AuthTokens.user("rpc-fail", 34L, Duration.ofMinutes(10)));
        assertThat(RunningProgram.get("/api/rpc/dubbo/slow", "Authorization", bearer).body()).contains("\"code\":504001");
        // 首次连接失败，此后没有可用的提供方
        assertThat(RunningProgram.get("/api/rpc/dubbo/offline", "Authorization", bearer).body()).contains("\"code\":503");
        assertThat(RunningProgram.get("/api/rpc/dubbo/offline", "Authorization", bearer).body()).contains("\"code\":503003");
    }

    @Test
    void tenantDatabaseRpcEndpoints() {
        String bearer = AuthTokens.bearer(AuthTokens.user("rpc-db", 35L, Duration.ofMinutes(10)));
        JdbcTemplate jdbcTemplate = RunningProgram.context().getBean(JdbcTemplate.class);
        String count = "select count(*) from information_schema.schemata where schema_name = 'cloudt_trpc'";
        assertThat(RunningProgram.get("/rpc/tenant/client/db/schemaCreate?schema=trpc", "Authorization", bearer).body())
                .contains("\"code\":200");
        assertThat(jdbcTemplate.queryForObject(count, Integer.class)).isEqualTo(1);
        assertThat(RunningProgram.get("/rpc/tenant/client/db/schemaDrop?schema=trpc", "Authorization", bearer).body())
                .contains("\"data\":true");
        assertThat(jdbcTemplate.queryForObject(count, Integer.class)).isZero();
    }

    private static Map<?, ?> call(String path, String token, String traceId) {
        String[] headers = traceId == null
                ? new String[]{"Authorization", AuthTokens.bearer(token), "X-Tenant-Id", "1001"}
                : new String[]{"Authorization", AuthTokens.bearer(token), "X-Tenant-Id", "1001", "cloudt_traceId", traceId};
        return JSONUtil.json2Obj(RunningProgram.get(path, headers).body(), Map.class, true, () -> path);
    }
}
