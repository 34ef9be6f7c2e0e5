package example;

import static example.DataPermissionFixture.getJson;
import static example.DataPermissionFixture.post;
import static example.DataPermissionFixture.role;
import static example.DataPermissionFixture.rule;
import static example.DataPermissionFixture.token;
import static example.DataPermissionFixture.values;
import static example.DataPermissionFixture.with;
import static org.assertj.core.api.Assertions.assertThat;

import cn.zhxu.bs.MapSearcher;
import cn.zhxu.bs.util.MapBuilder;
import cn.zhxu.bs.util.MapUtils;

import com.dradanex.boot.datasecurity.dpr.beansearcher.BeanSearcherPermissionRuleService;
import com.dradanex.boot.redis.util.RedisUtils;
import com.fasterxml.jackson.databind.JsonNode;
import example.datasecurity.DpNoteView;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 数据权限：规则来自管理端替身，两个以上角色、不同规则
 */
class DataSecurityTest {

    private static final String[] DOC_LIST = {"menuCode", "M_DOC", "apiCode", "doc.list"};

    @BeforeAll
    static void seed() {
        DataPermissionFixture.seed();
    }

    @Test
    void rulesAreFetchedCachedAndMatchedByMenuOperationAndBusiness() throws InterruptedException {
        role("J1_ROLE", List.of(
                rule("M_J1", "j1.list", "region", "Equal", "EAST"),
                with(rule(null, null, "region", "Equal", "WEST"), "permissionType", "BUSINESS_OBJECT_RULE", "businessObjectCode", "J1_OBJ"),
                with(rule(null, "J1_OBJ_EXPORT", "region", "Equal", "NORTH"), "permissionType", "BUSINESS_OPERATION_RULE",
                        "businessObjectCode", "J1_OBJ")), List.of());
        post("/stub/system/business-objects", Map.of("code", "J1_OBJ", "operationList",
                List.of(Map.of("businessObjectCode", "J1_OBJ", "operationCode", "J1_OBJ_EXPORT"))));
        String token = token(1001, "J1_ROLE");
        int calls = RunningProgram.context().getBean(example.stubs.system.SystemServiceStub.class).permissionCalls();

        JsonNode byMenu = getJson("/api/dp/permission", token, "menuCode", "M_J1", "apiCode", "j1.list");
        JsonNode byObject = getJson("/api/dp/permission", token, "X-Cloudt-BusinessObject", "J1_OBJ");
        JsonNode byOperation = getJson("/api/dp/permission", token, "X-Cloudt-BusinessOperation", "J1_OBJ_EXPORT");
        JsonNode none = getJson("/api/dp/permission", token, "menuCode", "M_OTHER", "apiCode", "j1.list");

        assertThat(values(byMenu.path("sysDprRoleApiDataRuleListQueryDTO"), "dprRuleValue")).containsExactly("EAST");
        assertThat(values(byObject.path("sysDprRoleApiDataRuleListQueryDTO"), "dprRuleValue")).containsExactly("WEST");
        assertThat(values(byOperation.path("sysDprRoleApiDataRuleListQueryDTO"), "dprRuleValue")).containsExactly("NORTH");
        assertThat(none.path("sysDprRoleApiDataRuleListQueryDTO")).isEmpty();
        // 同一token只调用一次管理端，其后读本地缓存；Redis中也有缓存
        assertThat(RunningProgram.context().getBean(example.stubs.system.SystemServiceStub.class).permissionCalls()).isEqualTo(calls + 1);
        RedisUtils redisUtils = RunningProgram.context().getBean(RedisUtils.class);
        Object cached = null;
        for (int i = 0; i < 50 && cached == null; i++) {
            cached = redisUtils.get("DRP_TOKEN_" + token + "##7##-1");
            Thread.sleep(100);
        }
        assertThat(cached).isNotNull();
    }

    @Test
    void jpaQueryReturnsOnlyRowsTheRolesAllow() {
        role("DP_SALES", List.of(rule("M_DOC", "doc.list", "region", "InList", "EAST,WEST"),
                rule("M_DOC", "doc.list", "level", "LessEqual", "2")), List.of());
        role("DP_AUDIT", List.of(with(rule("M_DOC", "doc.list", null, null, null), "ruleGroup", true,
                "dprRuleRelation", "DPR_RULE_RELATION_OR", "groupRules", List.of(
                        rule("M_DOC", "doc.list", "ownerId", "Equal", "300"), rule("M_DOC", "doc.list", "level", "GreaterEqual", "5")))),
                List.of());
        role("DP_REGION", List.of(with(rule("M_DOC", null, "level", "Equal", "3"),
                "apiPermissionRequestType", "GET", "apiPermissionPath", "/api/dp/documents/region/{0}")), List.of());

        assertThat(values(getJson("/api/dp/documents", token(2001, "DP_SALES"), DOC_LIST), "id")).containsExactly("1", "3");
        // 角色之间为或
        assertThat(values(getJson("/api/dp/documents", token(2002, "DP_SALES", "DP_AUDIT"), DOC_LIST), "id")).containsExactly("1", "3", "4");
        // 拥有全部数据权限的角色、没有匹配的规则（默认允许）
        assertThat(values(getJson("/api/dp/documents", token(2003, "DP_SALES", "DP_ALL"), DOC_LIST), "id")).containsExactly("1", "2", "3", "4");
        assertThat(values(getJson("/api/dp/documents", token(2004, "DP_SALES")), "id")).containsExactly("1", "2", "3", "4");
        // 带路径参数的接口规则
        assertThat(values(getJson("/api/dp/documents/region/EAST", token(2005, "DP_REGION"), "menuCode", "M_DOC"), "id"))
                .containsExactly("2");
    }

    @Test
    void unreadableFieldsAreErased() {
        role("DP_FIELD", List.of(), List.of(with(rule("M_DOC", "doc.list", null, null, null), "fieldName", "secret", "readable", false),
                with(rule("M_DOC", "doc.list", null, null, null), "fieldName", "title", "readable", true)));
        role("DP_FIELD_READ", List.of(), List.of(with(rule("M_DOC", "doc.list", null, null, null), "fieldName", "secret", "readable", true)));

        JsonNode erased = getJson("/api/dp/documents", token(3001, "DP_FIELD"), DOC_LIST);
        assertThat(values(erased, "secret")).containsOnlyNulls().hasSize(4);
        assertThat(values(erased, "title")).containsExactly("d1", "d2", "d3", "d4");
        // 多个角色对同一字段的权限冲突时可读优先（conflict-show）
        assertThat(values(getJson("/api/dp/documents", token(3002, "DP_FIELD", "DP_FIELD_READ"), DOC_LIST), "secret"))
                .containsExactly("s1", "s2", "s3", "s4");
    }

    @Test
    void rulesOfTargetBusinessApplyInsideExecuteByTargetBusiness() {
        role("DP_BIZ", List.of(with(rule(null, null, "region", "Equal", "NORTH"), "permissionType", "BUSINESS_OBJECT_RULE",
                        "businessObjectCode", "DP_DOC4"),
                with(rule(null, "DP_DOC4_EXPORT", "region", "Equal", "WEST"), "permissionType", "BUSINESS_OPERATION_RULE",
                        "businessObjectCode", "DP_DOC4")), List.of());
        String token = token(4001, "DP_BIZ");

        assertThat(values(getJson("/api/dp/documents/business?object=DP_DOC4", token), "id")).containsExactly("4");
        assertThat(values(getJson("/api/dp/documents/business?object=DP_DOC4&operation=DP_DOC4_EXPORT", token), "id")).containsExactly("3");
        assertThat(values(getJson("/api/dp/documents", token), "id")).containsExactly("1", "2", "3", "4");
    }

    @Test
    void beanSearcherAddsTenantAndRuleGroupsAndReadsJsonAsText() {
        role("DP_NOTE_BS", List.of(rule("M_NOTE", "note.search", "region", "Equal", "EAST")),
                List.of(with(rule("M_NOTE", "note.search", null, null, null), "fieldName", "ownerId", "fieldApiVisible", false)));

        JsonNode notes = getJson("/api/dp/notes/search", token(5001, "DP_NOTE_BS"), "menuCode", "M_NOTE", "apiCode", "note.search");

        // 租户7、区域EAST；ownerId不返回；jsonb列为字符串
        assertThat(values(notes, "id")).containsExactly("101", "105");
        assertThat(notes.get(0).has("ownerId")).isFalse();
        assertThat(notes.get(0).path("labels").isTextual()).isTrue();
        assertThat(notes.get(0).path("labels").asText()).isEqualTo("[\"a\", \"b\"]");
    }

    @Test
    void udcValuesAreCutByRules() {
        role("DP_UDC", List.of(with(rule("M_UDC", null, "color", "InList", "RED,BLUE"), "dprRuleValueType", "DPR_RULE_VALUE_TYPE_BUSINESS",
                "dataSet", "UDC", "bs1", "demo", "bs2", "COLOR")), List.of());
        List<Map<String, Object>> udc = List.of(
                Map.of("appCode", "demo", "udcCode", "COLOR", "valueList", List.of(Map.of("udcValueCode", "RED"),
                        Map.of("udcValueCode", "GREEN"), Map.of("udcValueCode", "BLUE"))),
                Map.of("appCode", "demo", "udcCode", "SIZE", "valueList", List.of(Map.of("udcValueCode", "S"), Map.of("udcValueCode", "M"))));

        JsonNode result = post("/api/dp/udc", udc, "Authorization", AuthTokens.bearer(token(6001, "DP_UDC")), "menuCode", "M_UDC");

        assertThat(values(result.get(0).path("valueList"), "udcValueCode")).containsExactly("RED", "BLUE");
        assertThat(values(result.get(1).path("valueList"), "udcValueCode")).containsExactly("S", "M");
    }

    @Test
    void rolesOfLoggedInDemoUserReachDataPermission() {
        role("ORDER_ADMIN", List.of(with(rule("M_UDC_ORDER", null, "color", "InList", "RED"), "dprRuleValueType", "DPR_RULE_VALUE_TYPE_BUSINESS",
                "dataSet", "UDC", "bs1", "demo", "bs2", "COLOR")), List.of());
        String alice = AuthServer.accessToken(AuthServer.login("login_type=account_pwd&account=alice&password=alice-pwd1"));

        JsonNode result = post("/api/dp/udc", List.of(Map.of("appCode", "demo", "udcCode", "COLOR", "valueList",
                        List.of(Map.of("udcValueCode", "RED"), Map.of("udcValueCode", "GREEN")))),
                "Authorization", AuthTokens.bearer(alice), "menuCode", "M_UDC_ORDER");

        assertThat(values(result.get(0).path("valueList"), "udcValueCode")).containsExactly("RED");
    }

    @Test
    void mapperMethodAndWrapperAreFilteredByRules() {
        role("DP_NOTE_MP", List.of(rule("M_NOTE", "note.list", "region", "InList", "EAST,WEST"),
                rule("M_NOTE", "note.list", "ownerId", "NotIn", "100")), List.of());
        String token = token(7001, "DP_NOTE_MP");

        // 逻辑删除的105不返回；MyBatis不按SCHEMA隔离的租户过滤
        assertThat(values(getJson("/api/dp/notes", token, "menuCode", "M_NOTE", "apiCode", "note.list"), "id")).containsExactly("102", "103");
        assertThat(values(getJson("/api/dp/notes/wrapper", token, "menuCode", "M_NOTE", "apiCode", "note.list"), "id"))
                .containsExactly("102", "103");
        // 全部数据（DPR_SYS_INTERNALLY_ALL）
        role("DP_NOTE_ALL", List.of(rule("M_NOTE", "note.list", "ownerId", "Equal", "DPR_SYS_INTERNALLY_ALL")), List.of());
        String all = token(7002, "DP_NOTE_ALL");
        assertThat(values(getJson("/api/dp/notes", all, "menuCode", "M_NOTE", "apiCode", "note.list"), "id")).contains("101", "102", "103", "104");
        assertThat(values(getJson("/api/dp/notes/wrapper", all, "menuCode", "M_NOTE", "apiCode", "note.list"), "id")).contains("101", "102", "103", "104");
    }

    @Test
    void tenantConditionStaysWhenCallerHasGroupExpression() {
        // 没有登录用户、没有会话租户时租户为-1：调用方的分组表达式中须加上租户分组
        Map<String, Object> params = MapUtils.builder().group("A").field(DpNoteView::getRegion, "EAST").groupExpr("A").build();
        MapBuilder builder = RunningProgram.context().getBean(BeanSearcherPermissionRuleService.class).tenantSearcherHandleEngine(DpNoteView.class, params);
        assertThat(RunningProgram.context().getBean(MapSearcher.class).searchList(DpNoteView.class, builder.build())).isEmpty();

        Map<String, Object> either = MapUtils.builder().group("A").field(DpNoteView::getRegion, "EAST")
                .group("B").field(DpNoteView::getRegion, "WEST").groupExpr("A|B").build();
        builder = RunningProgram.context().getBean(BeanSearcherPermissionRuleService.class).tenantSearcherHandleEngine(DpNoteView.class, either);
        assertThat(RunningProgram.context().getBean(MapSearcher.class).searchList(DpNoteView.class, builder.build())).isEmpty();
    }
}
