package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.log.config.AccessLogConfig;
import com.dradanex.boot.log.model.bo.LoginLogBO;
import com.dradanex.boot.log.service.OperationLogMqMessageDefaultServiceImpl;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.log.service.OperationLogMqMessageServiceImpl;

import example.stubs.elasticsearch.ElasticsearchStub;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;

/**
 * 日志打印与Elasticsearch存储、运行时添加的滚动文件appender、默认只打印的操作日志、启动时的MDC
 */
class LogStoragesAndAppendersTest {

    private static final String PRINT_LOGGER = "com.dradanex.boot.log.provider.storage.LogPrintStorage";
    private static final String OPERATION_LOGGER = "cloudt.log.operation";
    /**
     * 另一个实例少用数据库连接
     */
    private static final String OTHER_INSTANCE = "--spring.datasource.hikari.maximum-pool-size=2";

    @Test
    void printStorageLinesGoToTheAddedAppenderAndOperationLogIsOnlyPrintedByDefault(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cloudt-test.log");
        // 已有的Console在cloudt-appenders（HashMap）中排在前面：跳过它之后仍添加后面的appender
        String appender = "cloudt-log-test";
        String prefix = "--elitesland.log.cloudt-appenders." + appender + ".";
        RunningProgram.withAnotherInstance(instance -> {
            try {
                assertThat(instance.getBean(OperationLogMqMessageService.class)).isInstanceOf(OperationLogMqMessageDefaultServiceImpl.class);
                int port = Integer.parseInt(instance.getEnvironment().getProperty("local.server.port"));
                LogTestSupport.post(port, "/demo/log/orders", "{\"customer\":\"dave\"}");
                LoginLogBO login = new LoginLogBO().setLoginType("password");
                login.setUri("/test/print-login").setRequestTime(LocalDateTime.now()).setResponseTime(LocalDateTime.now());
                LogTestSupport.publish(instance, login);

                LogTestSupport.await(Duration.ofSeconds(20), () -> Files.exists(file) && content(file).contains("Access-Log: ")
                        && content(file).contains("\"uri\":\"/test/print-login\"") && content(file).contains("操作日志配置关闭，不发送日志"));
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                assertThat(lines).filteredOn(l -> l.contains("Access-Log: ")).anyMatch(l -> l.contains("\"uri\":\"/demo/log/orders\""));
                assertThat(lines).allMatch(l -> l.startsWith(PRINT_LOGGER + "|") || l.startsWith(OPERATION_LOGGER + "."));

                assertThat((Object) config().getAppender("Console")).isInstanceOf(ConsoleAppender.class);
                RollingFileAppender added = config().getAppender(appender);
                assertThat(((CompositeTriggeringPolicy) added.getTriggeringPolicy()).getTriggeringPolicies())
                        .hasAtLeastOneElementOfType(TimeBasedTriggeringPolicy.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                removeAppender(appender);
            }
        }, OTHER_INSTANCE, "--elitesland.log.repository.storage-type=log",
                "--elitesland.log.operation-log.enabled=false",
                "--elitesland.log.cloudt-appenders.Console.file-name=" + dir.resolve("console.log"),
                prefix + "file-name=" + file, prefix + "file-pattern=" + dir.resolve("cloudt-test-%d{yyyy-MM-dd}-%i.log.gz"),
                prefix + "layout-pattern=%c|%m%n", prefix + "filter-log-names=" + PRINT_LOGGER + "," + OPERATION_LOGGER);
    }

    @Test
    void elasticsearchStorageIndexesRecordsAndDeletesExpiredOnes() {
        ElasticsearchStub stub = RunningProgram.context().getBean(ElasticsearchStub.class);
        String prefix = "stub-es-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        RunningProgram.withAnotherInstance(instance -> {
            // 未配置mq-service-type（或为mq）时经消息队列（StreamBridge）发送操作日志
            assertThat(instance.getBean(OperationLogMqMessageService.class)).isInstanceOf(OperationLogMqMessageServiceImpl.class);
            LogTestSupport.await(Duration.ofSeconds(20), () -> stub.getMappings().containsKey(prefix + "access")
                    && stub.getMappings().containsKey(prefix + "login"));
            assertThat(stub.getMappings().get(prefix + "access").toString()).contains("exception=", "traceId=", "requestTime=")
                    .doesNotContain("com/dradanex");

            String trace = UUID.randomUUID().toString();
            int port = Integer.parseInt(instance.getEnvironment().getProperty("local.server.port"));
            assertThat(LogTestSupport.get(port, "/demo/orders/5?amount=1", "cloudt_traceId", trace).statusCode()).isEqualTo(200);
            LoginLogBO login = new LoginLogBO().setLoginType("password");
            login.setToken(AuthTokens.sign(Map.of("yst_un", "erin"), Duration.ofMinutes(5)))
                    .setRequestTime(LocalDateTime.now()).setResponseTime(LocalDateTime.now());
            LogTestSupport.publish(instance, login);

            Map<String, Map<String, Object>> access = stub.getDocuments(prefix + "access");
            Map<String, Map<String, Object>> logins = stub.getDocuments(prefix + "login");
            LogTestSupport.await(Duration.ofSeconds(20), () -> access.values().stream().anyMatch(d -> trace.equals(d.get("traceId")))
                    && logins.values().stream().anyMatch(d -> "erin".equals(d.get("username"))));
            access.forEach((id, doc) -> assertThat(String.valueOf(doc.get("id"))).isEqualTo(id));
            assertThat(access.values()).filteredOn(d -> trace.equals(d.get("traceId")))
                    .allMatch(d -> "/demo/orders/5".equals(d.get("uri")) && Integer.valueOf(200).equals(d.get("resultCode")));

            access.put("1", Map.of("id", "1", "requestTime", "2000-01-01 00:00:00"));
            LogTestSupport.cleanupTasks(instance, AccessLogConfig.class).forEach(t -> t.getRunnable().run());
            assertThat(access).doesNotContainKey("1").isNotEmpty();
        }, OTHER_INSTANCE, "--elitesland.log.repository.storage-type=elasticsearch",
                "--elitesland.log.repository.elasticsearch.uris=http://127.0.0.1:" + RunningProgram.port(),
                "--elitesland.log.repository.elasticsearch.index-prefix=" + prefix, "--elitesland.log.operation-log.mq-service-type=");
    }

    @Test
    void startupListenerPutsConfiguredValuesIntoMdc() throws Exception {
        // 程序的config/application.yml中的应用名、端口（生效的值）、分组名，放入启动线程的MDC
        RunningProgram.withAnotherInstance(instance -> {
            assertThat(MDC.get("appName")).isEqualTo("cloudt-example");
            assertThat(MDC.get("port")).isEqualTo(instance.getEnvironment().getProperty("local.server.port"));
            assertThat(MDC.get("groupName")).isEqualTo("cloudt-example-group");
        }, OTHER_INSTANCE);
        assertThat(MDC.get("ip")).isEqualTo(InetAddress.getLocalHost().getHostAddress());
    }

    private static String content(Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static Configuration config() {
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration();
    }

    private static void removeAppender(String name) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        ((AbstractConfiguration) context.getConfiguration()).removeAppender(name);
        context.updateLoggers();
    }
}
