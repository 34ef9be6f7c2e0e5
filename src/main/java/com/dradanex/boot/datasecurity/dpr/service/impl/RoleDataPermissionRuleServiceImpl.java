/*
 * Works out which role-based row and field data-permission rules apply to the current web request.
 * queryDataPermission builds a cache key from the user's token, tenant and org, and fetches the
 * rule set from a local cache, then Redis, then a remote call. It copies the result and normalizes
 * the rule field names. matchDataPermission then narrows the row and field rules to the request's
 * menu, business object and business operation. Field rules are also spread over every field of
 * the business object. DataSecurityProperties switches the whole feature, field permissions,
 * default-allow and the compatible mode.
 */
package com.dradanex.boot.datasecurity.dpr.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.auth.util.SecurityUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.constant.CompatibleModeEnum;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.config.DataSecurityProperties;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleCacheService;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.boot.model.dto.SysBusinessParamDTO;
import com.dradanex.boot.util.BusinessObjectUtil;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.constant.DataPermissionType;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>
 *  角色数据权限 服务实现类
 * </p>
 *
 */
public class RoleDataPermissionRuleServiceImpl implements RoleDataPermissionRuleService {

    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(RoleDataPermissionRuleServiceImpl.class);

    /**
     * Source of the per-user rule sets, the business fields of a business object, and the lookup
     * from a business operation to its business object.
     */
    private final RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheInterface;

    private final DataSecurityProperties properties;

    public RoleDataPermissionRuleServiceImpl(RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheInterface,
                                             DataSecurityProperties properties) {
        this.roleDataPermissionRuleCacheInterface = roleDataPermissionRuleCacheInterface;
        this.properties = properties;
    }

    /**
     * Loads the user's rules and reads the object and operation codes from the request. If
     * queryDataPermission returns null, matchDataPermission starts from an empty DTO, so the
     * result can still hold a filled field list.
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO getMatchedDataPermission() {
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request == null) {
            return null;
        }
        SysDprRoleApiRowColumnRuleDTO dataPermission = queryDataPermission(request);
        String businessObjectCode = obtainBusinessObjectCode(request);
        String businessOperationCode = obtainBusinessOperationCode(request);
        // When only the operation code is known, the object code is taken from the stored
        // operation, and an unknown operation code throws IllegalArgumentException. A request that
        // gives both codes keeps its own object code.
        if (StringUtils.hasText(businessOperationCode) && CharSequenceUtil.isBlank(businessObjectCode)) {
            businessObjectCode = queryBusinessObjectCodeByBusinessOperationCode(businessOperationCode);
        }

        return matchDataPermission(dataPermission, businessObjectCode, businessOperationCode);
    }

    /**
     * Returns the cached rule set for the current user with no matching against menu, object or
     * operation, or null when data permission does not apply.
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO getOriginalDataPermission() {
        return queryDataPermission(HttpServletUtil.currentRequest());
    }

    /**
     * Changes the given DTO in place by replacing its row and field lists, and returns that same
     * instance. If the feature is disabled it returns null, even when a DTO was passed in.
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO matchDataPermission(SysDprRoleApiRowColumnRuleDTO ruleDTO,
                                                             String businessObjectCode,
                                                             String businessOperationCode) {
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request == null || Boolean.FALSE.equals(properties.getEnabled())) {
            return null;
        }

        if (ruleDTO == null) {
            ruleDTO = new SysDprRoleApiRowColumnRuleDTO();
        }

        if (StringUtils.hasText(businessObjectCode)) {
            // 业务对象编码可能带有冒号后缀，只取冒号前的部分
            businessObjectCode = businessObjectCode.contains(":")
                    ? businessObjectCode.split(":")[0]
                    : businessObjectCode;
        } else if (StringUtils.hasText(businessOperationCode)) {
            // Only reached when no object code is given; the lookup throws if the operation code
            // is unknown.
            businessObjectCode = queryBusinessObjectCodeByBusinessOperationCode(businessOperationCode);
        }

        logger.info("start to match row rule...");
        // If no tier in filterRule matches, the row list becomes empty rather than keeping the
        // unfiltered rules.
        ruleDTO.setSysDprRoleApiDataRuleListQueryDTO(
                filterRule(request,
                        businessObjectCode,
                        businessOperationCode,
                        ruleDTO.getSysDprRoleApiDataRuleListQueryDTO())
        );

        logger.info("start to match field rule...");
        // With field permission off, the list is emptied no matter what the DTO held.
        if (Boolean.FALSE.equals(properties.getFieldPermission().getEnabled())) {
            ruleDTO.setSysDpcRoleApiFieldsDTOList(Collections.emptyList());
        } else {
            // An empty field-rule list skips filtering, but fillDprRoleApiFields still runs, so
            // without default-allow every field of the business object comes back as unreadable
            // and unwritable.
            List<SysDpcRoleApiFieldsDTO> dprFields = CollUtil.isEmpty(ruleDTO.getSysDpcRoleApiFieldsDTOList())
                    ? Collections.emptyList()
                    : filterRule(request,
                    businessObjectCode,
                    businessOperationCode,
                    ruleDTO.getSysDpcRoleApiFieldsDTOList()
            );
            ruleDTO.setSysDpcRoleApiFieldsDTOList(fillDprRoleApiFields(dprFields, businessObjectCode, businessOperationCode));
        }

        return ruleDTO;
    }

    /**
     * Spreads the matched field rules over all fields of the business object, in the order the
     * cache service returns them. For example, fields [a, b, c] with a matched rule only for a
     * give [rule a, b denied, c denied]. Rules for names that are not in the field list are
     * dropped.
     */
    private List<SysDpcRoleApiFieldsDTO> fillDprRoleApiFields(final List<SysDpcRoleApiFieldsDTO> dprFields,
                                                              final String businessObjectCode,
                                                              final String businessOperationCode) {

        // With default-allow on, or with no object code to look up fields for, the matched rules
        // are returned as they are.
        if (Boolean.TRUE.equals(properties.getDefaultAllow()) || StrUtil.isBlank(businessObjectCode)) {
            return dprFields;
        }

        List<SysBusinessParamDTO> allFields = roleDataPermissionRuleCacheInterface.getBusinessParams(businessObjectCode);
        if (CollUtil.isEmpty(allFields)) {
            return Collections.emptyList();
        }

        // If two rules share a field name, the first one wins.
        Map<String, SysDpcRoleApiFieldsDTO> authFieldMap = CollUtil.isEmpty(dprFields)
                ? Collections.emptyMap()
                : dprFields.stream()
                .collect(Collectors.toMap(SysDpcRoleApiFieldsDTO::getFieldName, t -> t, (t1, t2) -> t1));
        SysDpcRoleApiFieldsDTO field;
        List<SysDpcRoleApiFieldsDTO> allFieldList = new ArrayList<>(allFields.size());
        for (SysBusinessParamDTO allField : allFields) {
            field = authFieldMap.get(allField.getFieldName());
            if (field != null) {
                allFieldList.add(field);
            } else {
                // 未授权的字段不可读不可写
                field = new SysDpcRoleApiFieldsDTO();
                field.setFieldName(allField.getFieldName());
                field.setReadable(false);
                field.setWriteable(false);
                allFieldList.add(field);
            }
        }

        return allFieldList;
    }

    /**
     * 查询数据权限
     */
    private SysDprRoleApiRowColumnRuleDTO queryDataPermission(HttpServletRequest request) {
        // Outside a web request, with the feature disabled, on /rpc URIs or with no logged-in
        // user, this returns null before any cache access.
        if (!supportDataPermission(request)) {
            logger.info("do not support data permission");
            return null;
        }

        GeneralUserDetails user = SecurityContextUtil.currentUserIfUnauthorizedThrow();
        String token = SecurityContextUtil.currentToken();
        if (!StringUtils.hasText(token)) {
            logger.error("数据权限：获取Token为空 ");
            // The return below only runs if the preceding call comes back without throwing.
            SecurityUtil.throwUnauthorizedException();
            return null;
        }

        // Example key: token "t1", null tenant and org 12 give "t1##" plus the default tenant id
        // plus "##12". A null org becomes -1, so different tenants and orgs under one token are
        // cached apart.
        String cacheKey = token
                + "##" + ObjUtil.defaultIfNull(user.getTenantId(), TenantConstant.DEFAULT_TENANT_ID)
                + "##" + ObjUtil.defaultIfNull(user.getOrgId(), -1);

        // orElseGet is lazy, so Redis is only read after a local miss, and the remote call only
        // runs after both caches miss; its result may be null.
        SysDprRoleApiRowColumnRuleDTO rule =
                roleDataPermissionRuleCacheInterface.getDprFromLocalCache(cacheKey)
                        .orElseGet(() -> roleDataPermissionRuleCacheInterface.getDprFromRedisCache(cacheKey)
                                .orElseGet(() -> roleDataPermissionRuleCacheInterface.roleDataPermissionRuleRpc(cacheKey)));
        if (rule == null) {
            return null;
        }

        // A new DTO is built, so the setters later called in matchDataPermission replace lists on
        // this copy and not on the object returned by the cache service. The row rules inside the
        // list are still the same instances, and the normalization below changes them in place.
        SysDprRoleApiRowColumnRuleDTO filteredRule = new SysDprRoleApiRowColumnRuleDTO();

        filteredRule.setUserId(rule.getUserId());
        filteredRule.setTenantId(rule.getTenantId());
        filteredRule.setTenantOrgId(rule.getTenantOrgId());
        filteredRule.setRoelIdList(rule.getRoelIdList());
        filteredRule.setRoleCodeList(rule.getRoleCodeList());

        // 处理字段标准写法
        normalizeRuleField(rule.getSysDprRoleApiDataRuleListQueryDTO());
        // A missing row list becomes an empty list. The field list is emptied when field
        // permission is disabled.
        filteredRule.setSysDprRoleApiDataRuleListQueryDTO(ObjUtil.defaultIfNull(rule.getSysDprRoleApiDataRuleListQueryDTO(), Collections.emptyList()));
        filteredRule.setSysDpcRoleApiFieldsDTOList(Boolean.FALSE.equals(properties.getFieldPermission().getEnabled())
                ? Collections.emptyList()
                : ObjUtil.defaultIfNull(rule.getSysDpcRoleApiFieldsDTOList(), Collections.emptyList())
        );

        return filteredRule;
    }

    /**
     * Walks the rule tree depth first. A group rule has no field of its own normalized; only its
     * nested groupRules are visited. Leaf rules get their dprRuleField rewritten in place.
     */
    private void normalizeRuleField(List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        if (CollUtil.isEmpty(ruleList)) {
            return;
        }

        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                normalizeRuleField(rule.getGroupRules());
                continue;
            }

            rule.setDprRuleField(DataSecurityUtil.normalizeFieldName(rule.getDprRuleField()));
        }

    }

    /**
     * Checks run in order: a request exists, the feature is not disabled, the URI does not start
     * with /rpc, and a current user exists. The first failed check returns false.
     */
    private boolean supportDataPermission(HttpServletRequest request) {
        if (request == null) {
            logger.info("not a web request");
            return false;
        }

        if (Boolean.FALSE.equals(properties.getEnabled())) {
            logger.info("数据权限禁用：elitesland.data-security=false");
            return false;
        }

        String uri = request.getRequestURI();
        if (uri.startsWith("/rpc")) {
            logger.info("rpc调用，忽略数据权限{} ：{}", uri, "/rpc");
            return false;
        }

        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null) {
            return false;
        }

        return true;
    }

    /**
     * Tries three tiers and returns the first non-empty one: menu plus operation, then business
     * operation, then business object. For example, rules with no menuCode header but a
     * BUSINESS_OBJECT_RULE for the request's object end up matched by the third tier.
     */
    private <T extends BaseDataSecurityRuleDTO> List<T> filterRule(HttpServletRequest request,
                                                                   String businessObjectCode,
                                                                   String businessOperationCode,
                                                                   List<T> ruleList) {

        logger.info("businessObject:{}, businessObjectOperation:{}", businessObjectCode, businessOperationCode);
        if (CollUtil.isEmpty(ruleList)) {
            return Collections.emptyList();
        }

        // 根据MENU和操作匹配
        List<T> filteredRuleList = filterByMenuOperation(ruleList, request, businessObjectCode, businessOperationCode);
        if (!filteredRuleList.isEmpty()) {
            logger.info("matched by MenuOperation");
            return filteredRuleList;
        }
        // In OLDEST mode only the menu tier is used.
        if (properties.getCompatible() == CompatibleModeEnum.OLDEST) {
            return Collections.emptyList();
        }

        // The business-operation and business-object tiers both need an object code, so a blank
        // code ends the search here.
        if (CharSequenceUtil.isBlank(businessObjectCode)) {
            return Collections.emptyList();
        }

        // 根据业务对象操作匹配
        filteredRuleList = filterByBusinessOperation(ruleList, request, businessObjectCode, businessOperationCode);
        if (!filteredRuleList.isEmpty()) {
            logger.info("matched by BusinessOperation");
            return filteredRuleList;
        }

        // 根据业务对象匹配
        filteredRuleList = filterByBusinessObject(ruleList, businessObjectCode);
        if (!filteredRuleList.isEmpty()) {
            logger.info("matched by BusinessObject");
            return filteredRuleList;
        }

        logger.info("No permission rules were matched：{}", request.getRequestURI());
        // At this point the list is the empty result of the business-object tier.
        return filteredRuleList;
    }

    /**
     * 根据菜单和操作过滤规则
     */
    private <T extends BaseDataSecurityRuleDTO> List<T> filterByMenuOperation(List<T> ruleList,
                                                                              HttpServletRequest request,
                                                                              String businessObjectCode,
                                                                              String businessOperationCode) {

        // Rules can only match this tier when the request carries a menuCode header.
        String menuCode = request.getHeader("menuCode");
        logger.info("menuCode：{}", menuCode);
        if (CharSequenceUtil.isBlank(menuCode)) {
            return Collections.emptyList();
        }

        CompatibleModeEnum compatible = properties.getCompatible();

        return ruleList
                .stream()
                .filter(t -> {
                    // 兼容模式：OLDEST屏蔽新版规则，LATEST屏蔽旧版规则
                    if (compatible == CompatibleModeEnum.OLDEST) {
                        // OLDEST keeps only rules without a permission type, and LATEST keeps only
                        // rules with one; any other mode keeps both kinds.
                        if (StringUtils.hasText(t.getPermissionType())) {
                            return false;
                        }
                    } else if (compatible == CompatibleModeEnum.LATEST && !StringUtils.hasText(t.getPermissionType())) {
                        return false;
                    }

                    // The header must equal the rule's menu code exactly, case included.
                    if (!menuCode.equals(t.getMenusCode())) {
                        return false;
                    }

                    // 新版规则（带权限类型）
                    if (StringUtils.hasText(t.getPermissionType())) {
                        // 过滤非菜单操作类型的规则
                        if (!DataPermissionType.MENU_OPERATION_RULE.name().equals(t.getPermissionType())) {
                            return false;
                        }
                        // Objects.equals lets a rule with a null object code match when the
                        // request also has none. A typed menu rule also needs a non-blank
                        // operation code.
                        if (!Objects.equals(t.getBusinessObjectCode(), businessObjectCode)) {
                            return false;
                        }
                        if (CharSequenceUtil.isBlank(businessOperationCode)) {
                            return false;
                        }
                    }

                    // Rules without a permission type skip the object and operation checks and are
                    // matched by request alone.
                    return isMatchRequestForOperation(t, request, businessOperationCode);
                })
                .collect(Collectors.toList());
    }

    /**
     * 根据业务操作过滤规则
     */
    private <T extends BaseDataSecurityRuleDTO> List<T> filterByBusinessOperation(List<T> ruleList,
                                                                              HttpServletRequest request,
                                                                              String businessObjectCode,
                                                                              String businessOperationCode) {
        // filterRule already ensures a non-blank code, so this guard only matters for other
        // callers.
        if (!StringUtils.hasText(businessObjectCode)) {
            return Collections.emptyList();
        }

        return ruleList
                .stream()
                .filter(t -> {
                    // Only BUSINESS_OPERATION_RULE entries for the same object code take part; the
                    // request match then decides.
                    if (!DataPermissionType.BUSINESS_OPERATION_RULE.name().equals(t.getPermissionType())) {
                        return false;
                    }
                    if (!businessObjectCode.equals(t.getBusinessObjectCode())) {
                        return false;
                    }

                    return isMatchRequestForOperation(t, request, businessOperationCode);
                })
                .collect(Collectors.toList());
    }

    /**
     * 根据业务对象过滤规则
     */
    private <T extends BaseDataSecurityRuleDTO> List<T> filterByBusinessObject(List<T> ruleList,
                                                                               String businessObjectCode) {
        if (!StringUtils.hasText(businessObjectCode)) {
            return Collections.emptyList();
        }

        return ruleList
                .stream()
                .filter(t -> {
                    // Matches by rule type and object code alone; the request's method, path and
                    // headers play no part here.
                    if (!DataPermissionType.BUSINESS_OBJECT_RULE.name().equals(t.getPermissionType())) {
                        return false;
                    }
                    if (!businessObjectCode.equals(t.getBusinessObjectCode())) {
                        return false;
                    }

                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * Spring's Assert throws IllegalArgumentException naming the code when the operation is not
     * found, so callers never get null from a missing operation.
     */
    private String queryBusinessObjectCodeByBusinessOperationCode(String businessOperationCode) {
        SysBusinessOperationDTO businessOperation = roleDataPermissionRuleCacheInterface.getBusinessOperationByBusinessOperationCode(businessOperationCode);
        Assert.notNull(businessOperation, "业务操作[" + businessOperationCode + "]不存在");
        return businessOperation.getBusinessObjectCode();
    }

    private String obtainBusinessObjectCode(HttpServletRequest request) {
        return BusinessObjectUtil.obtainBusinessObjectCode(request);
    }

    private String obtainBusinessOperationCode(HttpServletRequest request) {
        return BusinessObjectUtil.obtainBusinessOperationCode(request);
    }

    /**
     * Decides in order: the apiCode header if present, then the operation code against the rule's
     * API permission code, then the HTTP method, then the path.
     */
    private <T extends BaseDataSecurityRuleDTO> boolean isMatchRequestForOperation(
            @NotNull T rule,
            @NotNull HttpServletRequest request,
            String operationCode) {

        // A non-blank apiCode header settles the match alone. A mismatch returns false, with no
        // fallback to operation, method or path.
        String apiCode = request.getHeader("apiCode");
        if (StringUtils.hasText(apiCode)) {
            return apiCode.equals(rule.getApiPermissionCode());
        }

        // 当请求的操作编码和规则一致时，直接返回true
        if (operationCode != null && operationCode.equals(rule.getApiPermissionCode())) {
            return true;
        }

        // The method is compared case-insensitively, so "get" matches a rule stored as "GET".
        if (!request.getMethod().equalsIgnoreCase(rule.getApiPermissionRequestType())) {
            return false;
        }

        String uri = request.getRequestURI();
        // Example: request /order/5 with path variable id=5. A typed rule path "/order/{id}" is
        // filled by name to "/order/5". An untyped rule path "/order/{0}" is filled by position
        // from the map's values, in the map's iteration order.
        Map<String, Object> pathVariables = HttpServletUtil.getPathVariables(request);
        if (pathVariables.isEmpty()) {
            // 路径中不包含参数时，只需要判断路径是否相等
            return uri.equals(rule.getApiPermissionPath());
        }

        // 新版规则（带权限类型）使用HuTool的格式化，旧版规则使用JDK的消息格式化
        String path = StringUtils.hasText(rule.getPermissionType())
                ? StrUtil.format(rule.getApiPermissionPath(), pathVariables)
                : MessageFormat.format(rule.getApiPermissionPath(), pathVariables.values().toArray());

        // The filled path must equal the request URI exactly; there is no pattern or prefix
        // matching.
        return uri.equals(path);
    }
}
