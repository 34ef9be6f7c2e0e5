package example;

import static example.JpaTestSupport.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.excel.common.param.ImportRecordDTO;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import example.service.DemoOrderService;
import example.stubs.system.TmplServiceStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Excel：模板下载、按模板导入（同步/异步、失败记录文件）、按模板导出（同步/异步）及下载、进度与记录、直接导出到响应；租户的用户（SCHEMA隔离）
 */
class ExcelTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TOKEN = AuthTokens.bearer(AuthTokens.user("excel-ann", 21L, Duration.ofMinutes(30)));
    /**
     * 租户t001的用户，其数据在schema cloudt_t001中
     */
    private static final String TENANT_TOKEN = tenantUser();
    private static byte[] importTmpl;

    @BeforeAll
    static void templates() throws Exception {
        importTmpl = xlsx(List.of("客户", "数量"), List.of("customer", "quantity"));
        saveTmpl("demo_order_import", false, importTmpl, List.of("客户", "数量"), List.of("customer", "quantity"));
        saveTmpl("demo_order_export", true, xlsx(List.of("订单号", "客户", "下单时间"), List.of("id", "customer", "createTime")),
                List.of("订单号", "客户", "下单时间"), List.of("id", "customer", "createTime"));
    }

    @Test
    void templateDownloadedByCode() throws Exception {
        HttpResponse<byte[]> file = send(get("/cloudt/core/tmpl/demo_order_import/file"));
        assertThat(file.body()).isEqualTo(importTmpl);
        assertThat(fileName(file)).isEqualTo("demo_order_import.xlsx");
    }

    @Test
    void importBelowThresholdIsSyncAndReturnsErrorFile() throws Exception {
        String customer = "xi" + System.nanoTime();
        JsonNode result = importFile("demo_order_import", rows(List.of(customer, "2"), List.of("", "5"), List.of(customer + "-0", "0")));

        JsonNode sync = result.at("/data/syncResult");
        assertThat(result.at("/data/sync").asBoolean()).isTrue();
        assertThat(sync.get("numSuccess").asInt()).isEqualTo(1);
        assertThat(sync.get("failRecords").toString()).isEqualTo("[null,\"客户不能为空\",\"数量须大于0\"]");
        assertThat(RunningProgram.context().getBean(DemoOrderService.class).countOrders(customer)).isEqualTo(1);
        List<List<String>> errorFile = read(send(get("/stub/files/" + sync.get("failFileCode").asText())).body());
        assertThat(errorFile).containsExactly(List.of("客户", "数量", "错误信息"), List.of("customer", "quantity"),
                List.of("", "5", "客户不能为空"), List.of(customer + "-0", "0", "数量须大于0"));
    }

    @Test
    void importAboveThresholdIsAsyncWithProgressAndRecord() throws Exception {
        String customer = "xa" + System.nanoTime();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            rows.add(List.of(customer + "-" + i, i == 7 ? "-1" : "3"));
        }
        JsonNode result = importFile("demo_order_import", rows(rows.toArray(List[]::new)));
        assertThat(result.at("/data/sync").asBoolean()).isFalse();
        long id = result.at("/data/asyncResult/importId").asLong();

        // 进行中的进度为已处理的行数（每批2行）
        List<Long> seen = new ArrayList<>();
        JsonNode rate = await(() -> {
            JsonNode r = getJson("/cloudt/core/tmpl/rate/" + id).get("data");
            if (!r.get("finish").asBoolean()) {
                seen.add(r.get("count").asLong());
            }
            return r;
        }, r -> r.get("finish").asBoolean());
        assertThat(seen).allMatch(count -> count % 2 == 0);
        assertThat(rate.get("rate").asText()).isEqualTo("100%");
        assertThat(rate.get("numSuccess").asLong()).isEqualTo(59);
        assertThat(RunningProgram.context().getBean(DemoOrderService.class).countOrders(customer + "-59")).isEqualTo(1);

        // 全部处理后保存失败记录文件、结束记录
        JsonNode record = await(() -> find(getJson("/cloudt/core/tmpl/demo_order_import/record?hours=1&self=true").get("data"), id),
                r -> r.get("finish").asBoolean());
        assertThat(record.get("numTotal").asLong()).isEqualTo(60);
        assertThat(record.at("/fileInfo/originalName").asText()).isEqualTo("data.xlsx");
        assertThat(record.at("/failFileInfo/originalName").asText()).startsWith("Error_data_");
        String other = AuthTokens.bearer(AuthTokens.user("excel-bob", 22L, Duration.ofMinutes(5)));
        JsonNode others = JSON.readTree(send(get("/cloudt/core/tmpl/demo_order_import/record?self=true").setHeader("Authorization", other)).body());
        assertThat(find(others.get("data"), id)).isNull();
    }

    @Test
    void exportSyncAndAsyncThenDownloadByRecordId() throws Exception {
        String customer = "xe" + System.nanoTime();
        RunningProgram.context().getBean(DemoOrderService.class).saveOrders(List.of(customer + "-1", customer + "-2", customer + "-3",
                customer + "-4", customer + "-5"));

        JsonNode sync = postJson("/cloudt/core/tmpl/demo_order_export/export", Map.of("customer", customer + "-1")).get("data");
        assertThat(sync.get("sync").asBoolean()).isTrue();
        List<List<String>> one = read(send(get("/cloudt/core/tmpl/export/" + sync.get("recordId").asText() + "/file")).body());
        assertThat(one.subList(0, 2)).containsExactly(List.of("订单号", "客户", "下单时间"), List.of("id", "customer", "createTime"));
        assertThat(one.get(2).get(1)).isEqualTo(customer + "-1");

        JsonNode async = postJson("/cloudt/core/tmpl/demo_order_export/export", Map.of("customer", customer)).get("data");
        assertThat(async.get("sync").asBoolean()).isFalse();
        assertThat(async.get("total").asLong()).isEqualTo(5);
        await(() -> getJson("/cloudt/core/tmpl/rate/" + async.get("recordId").asText()).get("data"), r -> r.get("finish").asBoolean());
        HttpResponse<byte[]> file = send(get("/cloudt/core/tmpl/export/" + async.get("recordId").asText() + "/file"));
        assertThat(fileName(file)).isEqualTo("订单导出.xlsx");
        assertThat(read(file.body()).stream().skip(2).map(r -> r.get(1)).collect(Collectors.toList()))
                .containsExactly(customer + "-1", customer + "-2", customer + "-3", customer + "-4", customer + "-5");
    }

    @Test
    void asyncJobsRunInTheUsersTenant() throws Exception {
        String customer = "xt" + System.nanoTime();
        JsonNode result = importFile(TENANT_TOKEN, "demo_order_import", rows(IntStream.range(0, 5).mapToObj(i -> List.of(customer + "-" + i, "1"))
                .toArray(List[]::new)));
        assertThat(result.at("/data/sync").asBoolean()).isFalse();
        assertThat(await(() -> jdbc().queryForObject("select count(*) from cloudt_t001.demo_order where customer like ?", Integer.class,
                customer + "%"), n -> n == 5)).isEqualTo(5);

        // 直接导出在线程池中查询
        Map<String, Object> query = Map.of("customer", customer, "exportColumn", List.of(Map.of("field", "customer", "title", "客户")));
        List<List<String>> rows = read(send(post("/demo/excel/customers/export", JSON.writeValueAsString(query), "application/json")
                .header("Authorization", TENANT_TOKEN)).body());
        assertThat(rows).hasSize(6).contains(List.of(customer + "-4"));
    }

    @Test
    void exportOfTenantUserReadsWhatTheUserImported() throws Exception {
        String customer = "xs" + System.nanoTime();
        assertThat(importFile(TENANT_TOKEN, "demo_order_import", rows(List.of(customer, "1"))).at("/data/syncResult/numSuccess").asInt())
                .isEqualTo(1);

        JsonNode export = postJson(TENANT_TOKEN, "/cloudt/core/tmpl/demo_order_export/export", Map.of("customer", customer));
        assertThat(export.at("/data/sync").asBoolean()).as(export.toString()).isTrue();
        List<List<String>> file = read(send(get("/cloudt/core/tmpl/export/" + export.at("/data/recordId").asText() + "/file")).body());
        assertThat(file.get(2).get(1)).isEqualTo(customer);
    }

    @Test
    void recordsLeftUnfinishedAreClosedWhenTheProgramStartsAgain() throws Exception {
        TmplServiceStub stub = RunningProgram.context().getBean(TmplServiceStub.class);
        long id = stub.saveRecord("demo_order_export", null, Map.of()).getData();
        // 程序在另一进程中再次启动（不共用本JVM中的对象），参数同RunningProgram.withAnotherInstance
        Process program = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"),
                ExampleApplication.class.getName(), "--server.port=" + RunningProgram.freePort(), "--elitesland.xxl-job.enabled=false",
                "--dubbo.enabled=false", "--elitesland.authorization.sdk.cas-client.enabled=false", "--spring.ldap.embedded.port=" + RunningProgram.freePort())
                .redirectErrorStream(true).redirectOutput(new File("target/restarted-program.log")).start();
        try {
            ImportRecordDTO record = await(() -> stub.queryRecord("demo_order_export", null, false).getData().stream()
                    .filter(r -> r.getId() == id).findFirst().orElseThrow(), r -> Boolean.TRUE.equals(r.getFinish()), 300);
            assertThat(record.getFailReason()).isEqualTo("服务停止");
        } finally {
            program.destroy();
            program.waitFor();
        }
    }

    @Test
    void directExportWithChosenColumnsDetailRowsAndFileName() throws Exception {
        String customer = "xd" + System.nanoTime();
        RunningProgram.context().getBean(DemoOrderService.class).saveOrders(List.of(customer + "-a", customer + "-a", customer + "-b"));
        Map<String, Object> query = Map.of("customer", customer, "fileName", "客户订单.xlsx",
                "exportColumn", List.of(Map.of("field", "customer", "title", "客户"), Map.of("field", "orderCount", "title", "订单数")),
                "exportDetailColumn", List.of(Map.of("field", "id", "title", "订单号")));
        HttpResponse<byte[]> file = send(post("/demo/excel/customers/export", JSON.writeValueAsString(query), "application/json"));

        assertThat(fileName(file)).isEqualTo("客户订单.xlsx");
        List<List<String>> rows = read(file.body());
        assertThat(rows.get(0)).containsExactly("客户", "订单数", "订单号");
        assertThat(rows.subList(1, rows.size()).stream().map(r -> r.subList(0, 2)).collect(Collectors.toList()))
                .containsExactly(List.of(customer + "-a", "2"), List.of(customer + "-a", "2"), List.of(customer + "-b", "1"));
        assertThat(rows.get(1).get(2)).isNotEqualTo(rows.get(2).get(2));
    }

    @Test
    void directExportReadsEveryPageOfMainRecords() throws Exception {
        // 51个客户、52个订单：第一页（50个客户）的明细行数等于客户总数时，仍要读下一页
        String customer = "xp" + System.nanoTime();
        List<String> customers = IntStream.rangeClosed(0, 50).mapToObj(i -> customer + String.format("-%02d", i)).collect(Collectors.toList());
        customers.add(customers.get(0));
        RunningProgram.context().getBean(DemoOrderService.class).saveOrders(customers);
        Map<String, Object> query = Map.of("customer", customer, "exportColumn", List.of(Map.of("field", "customer", "title", "客户")),
                "exportDetailColumn", List.of(Map.of("field", "id", "title", "订单号")));
        List<List<String>> rows = read(send(post("/demo/excel/customers/export", JSON.writeValueAsString(query), "application/json")).body());

        assertThat(rows).hasSize(1 + 52);
        assertThat(rows.get(52).get(0)).isEqualTo(customer + "-50");
    }

    private static void saveTmpl(String code, boolean export, byte[] file, List<String> titles, List<String> fields) throws Exception {
        String fileCode = JSON.readTree(send(multipart("/stub/files", code + ".xlsx", file)).body()).get("fileCode").asText();
        Map<String, Object> tmpl = Map.of("code", code, "name", export ? "订单导出" : "订单导入", "fileCode", fileCode, "export", export,
                "headRow", 2, "fieldTypeRow", 2, "enabled", true, "dataLimitPer", -1, "asyncThreshold", 4, "attributes", List.of(titles, fields));
        send(post("/stub/system/tmpl", JSON.writeValueAsString(tmpl), "application/json"));
    }

    private static String tenantUser() {
        String token = AuthTokens.user("excel-tenant", 23L, Duration.ofMinutes(30));
        RunningProgram.context().getBean(AuthenticationCache.class)
                .setUserDetail(token, JpaTestSupport.user(23L, "租户用户", null, JpaTestSupport.tenant("t001")), Duration.ofMinutes(30));
        return AuthTokens.bearer(token);
    }

    private static JsonNode importFile(String code, byte[] file) throws Exception {
        return importFile(TOKEN, code, file);
    }

    private static JsonNode importFile(String token, String code, byte[] file) throws Exception {
        return JSON.readTree(send(multipart("/cloudt/core/tmpl/" + code + "/import", "data.xlsx", file).header("Authorization", token)).body());
    }

    @SafeVarargs
    private static byte[] rows(List<String>... rows) throws IOException {
        List<List<String>> all = new ArrayList<>(List.of(List.of("客户", "数量"), List.of("customer", "quantity")));
        all.addAll(List.of(rows));
        return xlsx(all.toArray(List[]::new));
    }

    @SafeVarargs
    private static byte[] xlsx(List<String>... rows) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].size(); j++) {
                    row.createCell(j).setCellValue(rows[i].get(j));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static List<List<String>> read(byte[] xlsx) {
        return cn.hutool.poi.excel.ExcelUtil.getReader(new ByteArrayInputStream(xlsx)).read().stream()
                .map(r -> r.stream().map(v -> v == null ? "" : v.toString()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static JsonNode find(JsonNode records, long id) {
        for (JsonNode record : records) {
            if (record.get("id").asLong() == id) {
                return record;
            }
        }
        return null;
    }

    private static <T> T await(Supplier<T> supplier, java.util.function.Predicate<T> done) {
        return await(supplier, done, 30);
    }

    private static <T> T await(Supplier<T> supplier, java.util.function.Predicate<T> done, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            T value = supplier.get();
            if (done.test(value) || System.currentTimeMillis() > deadline) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return value;
            }
        }
    }

    private static String fileName(HttpResponse<?> response) {
        String disposition = response.headers().firstValue("Content-Disposition").orElse("");
        return URLDecoder.decode(disposition.replaceFirst(".*filename\\*=UTF-8''", ""), StandardCharsets.UTF_8);
    }

    private static JsonNode getJson(String path) {
        try {
            return JSON.readTree(send(get(path)).body());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode postJson(String path, Object body) throws IOException {
        return postJson(TOKEN, path, body);
    }

    private static JsonNode postJson(String token, String path, Object body) throws IOException {
        return JSON.readTree(send(post(path, JSON.writeValueAsString(body), "application/json").header("Authorization", token)).body());
    }

    private static HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(uri(path)).header("Authorization", TOKEN).GET();
    }

    private static HttpRequest.Builder post(String path, String body, String contentType) {
        return HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
    }

    private static HttpRequest.Builder multipart(String path, String fileName, byte[] file) throws IOException {
        String boundary = "cloudt" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + RunningProgram.port() + path);
    }

    private static HttpResponse<byte[]> send(HttpRequest.Builder request) {
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
