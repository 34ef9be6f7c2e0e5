package example;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.common.param.IdCodeNameParam;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据权限测试共用：示例数据、角色规则（交给管理端替身）、带角色的用户token、请求
 */
final class DataPermissionFixture {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String DOCUMENT = "example.datasecurity.DpDocument";
    private static boolean seeded;

    private DataPermissionFixture() {
    }

    static synchronized void seed() {
        if (seeded) {
            return;
        }
        JdbcTemplate jdbc = RunningProgram.context().getBean(JdbcTemplate.class);
        jdbc.update("insert into dp_document(id, title, region, level, owner_id, secret) values "
                + "(1, 'd1', 'EAST', 1, 100, 's1'), (2, 'd2', 'EAST', 3, 200, 's2'), (3, 'd3', 'WEST', 2, 100, 's3'), "
                + "(4, 'd4', 'NORTH', 5, 300, 's4') on conflict (id) do nothing");
        jdbc.update("insert into dp_note(id, title, region, owner_id, tenant_id, labels, delete_flag) values "
                + "(101, 'n1', 'EAST', 100, 7, '[\"a\", \"b\"]'::jsonb, 0), (102, 'n2', 'WEST', 200, 7, null, 0), "
                + "(103, 'n3', 'EAST', 200, 8, null, 0), (104, 'n4', 'NORTH', 300, 7, null, 0), "
                + "(105, 'n5', 'EAST', 300, 7, null, 1) on conflict (id) do nothing");
        seeded = true;
    }

    /**
     * 行规则（旧版：按菜单及接口编码匹配）
     */
    static Map<String, Object> rule(String menu, String apiCode, String field, String condition, String value) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("menusCode", menu);
        rule.put("apiPermissionCode", apiCode);
        rule.put("dprRuleField", field);
        rule.put("dprRuleCondition", condition);
        rule.put("dprRuleValue", value);
        rule.put("dprRuleRelation", "DPR_RULE_RELATION_AND");
        rule.put("entityClassName", DOCUMENT);
        return rule;
    }

    static Map<String, Object> with(Map<String, Object> map, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * 把角色的行规则、字段权限交给管理端替身
     */
    static void role(String roleCode, List<Map<String, Object>> rules, List<Map<String, Object>> fields) {
        post("/stub/system/dpr/roles/" + roleCode, Map.of("sysDprRoleApiDataRuleListQueryDTO", rules,
                "sysDpcRoleApiFieldsDTOList", fields));
    }

    /**
     * 用户token（租户7），用户带有给定的角色
     */
    static String token(long userId, String... roles) {
        String token = AuthTokens.user("dp" + userId, userId, Duration.ofMinutes(30), roles);
        GeneralUserDetails details = AuthTokens.userDetails("dp" + userId, userId, roles);
        List<IdCodeNameParam> roleList = new ArrayList<>();
        Arrays.stream(roles).forEach(code -> {
            IdCodeNameParam role = new IdCodeNameParam();
            role.setCode(code);
            roleList.add(role);
        });
        details.getUser().setRoles(roleList);
        RunningProgram.context().getBean(AuthenticationCache.class).setUserDetail(token, details, Duration.ofMinutes(30));
        return token;
    }

    static JsonNode getJson(String path, String token, String... headers) {
        List<String> all = new ArrayList<>(List.of("Authorization", AuthTokens.bearer(token), "X-Auth-Redirect", "false"));
        all.addAll(List.of(headers));
        HttpResponse<String> response = RunningProgram.get(path, all.toArray(String[]::new));
        return read(response);
    }

    static JsonNode post(String path, Object body, String... headers) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RunningProgram.port() + path))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            if (headers.length > 0) {
                builder.headers(headers);
            }
            return read(HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * 返回的记录的某个字段
     */
    static List<String> values(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(t -> t.path(field).asText(null)).toList();
    }

    private static JsonNode read(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        try {
            return JSON.readTree(response.body());
        } catch (IOException e) {
            throw new IllegalStateException(response.body(), e);
        }
    }
}
