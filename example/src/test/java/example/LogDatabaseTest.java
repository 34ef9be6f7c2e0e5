package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.log.config.AccessLogConfig;
import com.dradanex.boot.log.config.LoginLogConfig;
import com.dradanex.boot.log.model.bo.LoginLogBO;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.FixedDelayTask;

/**
 * 日志队列与数据库存储（示例程序 storage-type=database）：登录日志、接口访问日志、过期日志清理
 */
class LogDatabaseTest {

    @Test
    void loginLogsPublishedFromManyThreadsAllReachTheTable() throws Exception {
        String uri = "/test/login/" + UUID.randomUUID();
        String token = AuthTokens.sign(Map.of("yst_ptc", "pc", "yst_cli", "web", "yst_ui", 42L, "yst_un", "alice"), Duration.ofMinutes(5));
        ExecutorService threads = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 400; i++) {
            threads.execute(() -> {
                LoginLogBO log = new LoginLogBO().setLoginType("password").setTerminal("BACKEND");
                log.setToken(token).setUri(uri).setMethod("POST").setResultCode(200)
                        .setRequestTime(LocalDateTime.now().minusSeconds(1)).setResponseTime(LocalDateTime.now());
                LogTestSupport.publish(RunningProgram.context(), log);
            });
        }
        threads.shutdown();
        assertThat(threads.awaitTermination(30, TimeUnit.SECONDS)).isTrue();

        JdbcTemplate db = LogTestSupport.logDatabase();
        LogTestSupport.await(Duration.ofSeconds(30), () ->
                db.queryForObject("select count(*) from sys_login_log where uri = ?", Integer.class, uri) == 400);
        Map<String, Object> row = db.queryForList("select * from sys_login_log where uri = ?", uri).get(0);
        assertThat(row).containsEntry("platform_code", "pc").containsEntry("client_id", "web")
                .containsEntry("user_id", 42L).containsEntry("username", "alice")
                .containsEntry("login_type", "password").containsEntry("success", true);
        assertThat((Long) row.get("cost")).isGreaterThanOrEqualTo(1000L);
    }

    @Test
    void eachApiCallGivesOneAccessRecordWithTraceStatusAndBodies() {
        String trace = UUID.randomUUID().toString();
        String excludedTrace = UUID.randomUUID().toString();
        String token = AuthTokens.user("bob", 77L, Duration.ofMinutes(5), Map.of("yst_ptc", "pc", "yst_cli", "web"));
        assertThat(RunningProgram.get("/stub/message/last?receiver=nobody", "cloudt_traceId", excludedTrace).statusCode()).isEqualTo(200);
        HttpResponse<String> response = LogTestSupport.post(RunningProgram.port(), "/demo/log/orders",
                "{\"customer\":\"bob\",\"phone\":\"13812345678\"}", "cloudt_traceId", trace, "Authorization", AuthTokens.bearer(token));
        assertThat(response.statusCode()).isEqualTo(200);

        JdbcTemplate db = LogTestSupport.logDatabase();
        LogTestSupport.await(Duration.ofSeconds(30), () ->
                db.queryForObject("select count(*) from sys_access_log where trace_id = ?", Integer.class, trace) == 1);
        Map<String, Object> row = db.queryForMap("select * from sys_access_log where trace_id = ?", trace);
        assertThat(row).containsEntry("uri", "/demo/log/orders").containsEntry("method", "POST")
                .containsEntry("result_code", 200).containsEntry("success", true).containsEntry("msg", "操作成功")
                .containsEntry("user_id", 77L).containsEntry("username", "bob")
                .containsEntry("platform_code", "pc").containsEntry("client_id", "web")
                .containsEntry("request_body_txt", "{\"customer\":\"bob\",\"phone\":\"138****5678\"}");
        assertThat((String) row.get("response_body_txt")).contains("\"orderNo\":\"SO-bob\"");
        assertThat((String) row.get("req_content_type")).startsWith("application/json");
        assertThat(db.queryForObject("select count(*) from sys_access_log where trace_id = ?", Integer.class, excludedTrace)).isZero();
    }

    @Test
    void expiredLogsAreRemovedByTheTwoHourlyTasks() {
        JdbcTemplate db = LogTestSupport.logDatabase();
        String uri = "/test/expired/" + UUID.randomUUID();
        long id = System.nanoTime();
        for (String table : List.of("sys_access_log", "sys_login_log")) {
            db.update("insert into " + table + "(id, uri, request_time) values (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                    id, uri, LocalDateTime.now().minusDays(200), id + 1, uri, LocalDateTime.now().minusDays(40),
                    id + 2, uri, LocalDateTime.now().minusDays(1));
        }
        List<FixedDelayTask> tasks = LogTestSupport.cleanupTasks(RunningProgram.context(), AccessLogConfig.class);
        tasks.addAll(LogTestSupport.cleanupTasks(RunningProgram.context(), LoginLogConfig.class));
        assertThat(tasks).hasSize(2).allSatisfy(t -> assertThat(t.getInterval()).isEqualTo(Duration.ofHours(2).toMillis()));
        tasks.forEach(t -> t.getRunnable().run());

        // 接口访问日志保留30天，登录日志保留180天
        assertThat(db.queryForList("select id from sys_access_log where uri = ? order by id", Long.class, uri)).containsExactly(id + 2);
        assertThat(db.queryForList("select id from sys_login_log where uri = ? order by id", Long.class, uri)).containsExactly(id + 1, id + 2);
        db.update("delete from sys_access_log where uri = ?", uri);
        db.update("delete from sys_login_log where uri = ?", uri);
    }
}
