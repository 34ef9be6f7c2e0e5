/*
 * Resolves the row and column data-permission rules that apply to the current HTTP request. Rules
 * for the caller's token come from a local cache, then a Redis cache, then an RPC. They are then
 * narrowed to the request's menu, business object and business operation, which come from request
 * headers or from annotations stored as request attributes. Narrowing tries menu-operation rules
 * first, then business-operation rules, then business-object rules, and keeps the first non-empty
 * match. The configured compatible mode decides whether rules with or without a permission type
 * are considered.
 */
package com.dradanex.boot.datasecurity.dpr.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.auth.util.SecurityUtil;
import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.common.constant.CompatibleModeEnum;
import com.dradanex.boot.datasecurity.config.DataSecurityProperties;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleCacheService;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.system.constant.DataPermissionType;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 角色数据权限规则接口实现
 *
 */
public class RoleDataPermissionRuleServiceImpl implements RoleDataPermissionRuleService {
    private static final Logger log = LoggerFactory.getLogger(RoleDataPermissionRuleServiceImpl.class);
    /**
     * Supplies the token's rules from its cache layers and RPC, and looks up business operations
     * by their code.
     */
    private final RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheInterface;
    /**
     * Supplies the global on/off switch, the field-permission switch and the compatible mode read
     * by every filtering step.
     */
    private final DataSecurityProperties properties;

    /**
     * 构造函数
     *
     * @param roleDataPermissionRuleCacheCache {@link RoleDataPermissionRuleCacheService}
     */
    public RoleDataPermissionRuleServiceImpl(RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheCache,
                                             DataSecurityProperties properties) {
        this.roleDataPermissionRuleCacheInterface = roleDataPermissionRuleCacheCache;
        this.properties = properties;
    }

    /**
     * 获取匹配的行列数据权限规则
     *
     * @return 匹配的行列数据权限规则
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO getMatchedDataPermission() {
        HttpServletRequest request = HttpServletUtil.currentRequest();
        // Outside a web request there is nothing to match, so no rule applies.
        if (null == request) return null;

        SysDprRoleApiRowColumnRuleDTO dataPermission = queryDataPermission(request);

        // The object code may be blank when only an operation code is known; the operation's own
        // record then gives the object it belongs to.
        String businessObjectCode = obtainBusinessObjectCode(request);
        String businessOperationCode = obtainBusinessOperationCode(request);
        if (StringUtils.hasText(businessOperationCode) &&
                CharSequenceUtil.isBlank(businessObjectCode)) {
            businessObjectCode = queryBusinessObjectCodeByBusinessOperationCode(businessOperationCode);
        }

        return matchDataPermission(dataPermission, businessObjectCode, businessOperationCode);
    }

    @Override
    public SysDprRoleApiRowColumnRuleDTO getOriginalDataPermission() {
        // The request may be null here; queryDataPermission then returns null through
        // supportDataPermission.
        var request = HttpServletUtil.currentRequest();

        return queryDataPermission(request);
    }

    @Override
    public SysDprRoleApiRowColumnRuleDTO matchDataPermission(SysDprRoleApiRowColumnRuleDTO ruleDTO, String businessObjectCode, String businessOperationCode) {
        HttpServletRequest request = HttpServletUtil.currentRequest();
        // A missing rule set or a non-web call yields null rather than an empty rule.
        if (null == ruleDTO || null == request) return null;

        // With no row rules and no field rules there is nothing to narrow, so the rule set is
        // returned unchanged.
        if (CollUtil.isEmpty(ruleDTO.getSysDprRoleApiDataRuleListQueryDTO()) &&
                CollUtil.isEmpty(ruleDTO.getSysDpcRoleApiFieldsDTOList())) {
            return ruleDTO;
        }

        if (StringUtils.hasText(businessObjectCode)) {
            // Only the part before the first colon is kept, so "order:sale" becomes "order", the
            // form compared with each rule's business object code.
            businessObjectCode = businessObjectCode.contains(":") ? businessObjectCode.split(":")[0] : businessObjectCode;
        } else if (StringUtils.hasText(businessOperationCode)) {
            businessObjectCode = queryBusinessObjectCodeByBusinessOperationCode(businessOperationCode);
        }

        log.info("start to match row rule...");
        // Row rules and field rules go through the same filterRule cascade independently, so one
        // list can match by menu while the other matches by business object.
        ruleDTO.setSysDprRoleApiDataRuleListQueryDTO(filterRule(request, businessObjectCode, businessOperationCode, ruleDTO.getSysDprRoleApiDataRuleListQueryDTO()));

        log.info("start to match field rule...");
        // When field permission is switched off, field rules are cleared instead of filtered.
        ruleDTO.setSysDpcRoleApiFieldsDTOList(
                Boolean.FALSE.equals(properties.getFieldPermission().getEnabled()) ?
                        Collections.emptyList() :
                        filterRule(request, businessObjectCode, businessOperationCode, ruleDTO.getSysDpcRoleApiFieldsDTOList())
        );

        return ruleDTO;
    }

    /**
     * 获取当前token的数据权限规则
     *
     * @param request http请求
     * @return 行列数据权限规则
     */
    private SysDprRoleApiRowColumnRuleDTO queryDataPermission(HttpServletRequest request) {
        // Disabled security, non-web calls and "/rpc" paths all yield null, which callers treat as
        // having no rule set.
        if (!supportDataPermission(request)) {
            log.info("do not support data permission");
            return null;
        }

        String token = SecurityContextUtil.currentToken();
        if (!StringUtils.hasText(token)) {
            log.error("数据权限：获取Token为空 ");
            SecurityUtil.throwUnauthorizedException();
            // This return only runs if the unauthorized call above returns normally.
            return null;
        }

        // The lookups are lazy: Redis is queried only on a local-cache miss, and the RPC only when
        // Redis also misses.
        var rule = roleDataPermissionRuleCacheInterface.getTokenDprLocalCache(token)
                .orElseGet(() -> roleDataPermissionRuleCacheInterface.getTokenDprRedisCache(token)
                        .orElseGet(() -> roleDataPermissionRuleCacheInterface.roleDataPermissionRuleRpc(token))
                );
        if (rule == null) {
            return null;
        }
        // A new DTO is filled so that the setters in matchDataPermission replace lists on this
        // object, not on the instance held by the caches.
        var filteredRule = new SysDprRoleApiRowColumnRuleDTO();
        filteredRule.setUserId(rule.getUserId());
        filteredRule.setTenantId(rule.getTenantId());
        filteredRule.setTenantOrgId(rule.getTenantOrgId());
        filteredRule.setRoelIdList(rule.getRoelIdList());
        filteredRule.setRoleCodeList(rule.getRoleCodeList());
        filteredRule.setSysDprRoleApiDataRuleListQueryDTO(rule.getSysDprRoleApiDataRuleListQueryDTO());
        filteredRule.setSysDpcRoleApiFieldsDTOList(
                Boolean.FALSE.equals(properties.getFieldPermission().getEnabled()) ?
                        Collections.emptyList() :
                        rule.getSysDpcRoleApiFieldsDTOList()
        );

        return filteredRule;
    }

    private boolean supportDataPermission(HttpServletRequest request) {
        if (request == null) {
            log.info("not a web request");
            return false;
        }
        // Only an explicit false disables the feature; a null setting leaves it enabled.
        if (Boolean.FALSE.equals(properties.getEnabled())) {
            log.info("数据权限禁用：elitesland.data-security=false");
            return false;
        }

        String uri = request.getRequestURI();
        // Calls whose path starts with "/rpc" are service-to-service calls and are exempt from
        // data permission.
        if (uri.startsWith("/rpc")) {
            log.info("rpc调用，忽略数据权限{} ：{}", uri, "/rpc");
            return false;
        }

        return true;
    }

    private <T extends BaseDataSecurityRuleDTO> List<T> filterRule(HttpServletRequest request, String businessObjectCode, String businessOperationCode, List<T> ruleList) {
        log.info("businessObject:{}, businessObjectOperation:{}", businessObjectCode, businessOperationCode);

        // The cascade stops at the first level that yields any rule, so menu-operation rules take
        // precedence over all others.
        var filteredRuleList = filterByMenuOperation(ruleList, request, businessObjectCode, businessOperationCode);
        if (!filteredRuleList.isEmpty()) {
            log.info("matched by MenuOperation");
            return filteredRuleList;
        }
        // In OLDEST mode only menu matching is used; business-operation and business-object rules
        // are never considered.
        if (properties.getCompatible() == CompatibleModeEnum.OLDEST) {
            return Collections.emptyList();
        }

        // Without a business object code neither later level can match.
        if (CharSequenceUtil.isBlank(businessObjectCode)) {
            return Collections.emptyList();
        }

        filteredRuleList = filterByBusinessOperation(ruleList, request, businessObjectCode, businessOperationCode);
        if (!filteredRuleList.isEmpty()) {
            log.info("matched by BusinessOperation");
            return filteredRuleList;
        }

        filteredRuleList = filterByBusinessObject(ruleList, businessObjectCode);
        if (!filteredRuleList.isEmpty()) {
            log.info("matched by BusinessObject");
            return filteredRuleList;
        }

        log.info("No permission rules were matched：{}", request.getRequestURI());
        // The list is empty at this point, so no rule applies to the request.
        return filteredRuleList;

    }

    private <T extends BaseDataSecurityRuleDTO> List<T> filterByMenuOperation(List<T> ruleList,
                                                                              HttpServletRequest request,
                                                                              String businessObjectCode,
                                                                              String businessOperationCode) {
        // The menu code comes only from the "menuCode" header; without it, this level matches
        // nothing.
        String menuCode = request.getHeader("menuCode");
        log.info("menuCode：{}", menuCode);
        if (CharSequenceUtil.isBlank(menuCode)) {
            return Collections.emptyList();
        }

        CompatibleModeEnum compatible = properties.getCompatible();
        return ruleList.stream().filter(t -> {
            // OLDEST keeps only untyped rules and LATEST keeps only typed ones; any other mode
            // keeps both kinds.
            if (compatible == CompatibleModeEnum.OLDEST) {
                if (StringUtils.hasText(t.getPermissionType())) {
                    // 旧版本不考虑带权限类型的权限规则
                    return false;
                }
            } else if (compatible == CompatibleModeEnum.LATEST) {
                if (!StringUtils.hasText(t.getPermissionType())) {
                    // 新版本不考虑旧版本权限规则
                    return false;
                }
            }

            if (!menuCode.equals(t.getMenusCode())) {
                return false;
            }

            // An untyped rule needs only the same menu and a matching API. A typed rule must also
            // be a menu-operation rule for the same business object, and the request must carry an
            // operation code.
            if (StringUtils.hasText(t.getPermissionType())) {
                // 带权限类型的规则需校验类型、业务对象和操作编码
                if (!DataPermissionType.MENU_OPERATION_RULE.name().equals(t.getPermissionType())) {
                    return false;
                }
                if (!t.getBusinessObjectCode().equals(businessObjectCode)) {
                    return false;
                }
                if (CharSequenceUtil.isBlank(businessOperationCode)) {
                    return false;
                }
            }

            // The final test compares the rule's API with the request by apiCode header, operation
            // code, or method and path.
            return isMatchRequestForOperation(t, request, businessOperationCode);

        }).collect(Collectors.toList());
    }

    private <T extends BaseDataSecurityRuleDTO> List<T> filterByBusinessOperation(List<T> ruleList,
                                                                                  HttpServletRequest request,
                                                                                  String businessObjectCode,
                                                                                  String businessOperationCode) {
        if (!StringUtils.hasText(businessObjectCode)) {
            return Collections.emptyList();
        }
        // A rule qualifies only if it is a business-operation rule for the same object and its API
        // matches the current request.
        return ruleList.stream().filter(t -> {
            if (!DataPermissionType.BUSINESS_OPERATION_RULE.name().equals(t.getPermissionType())) {
                return false;
            }
            if (!businessObjectCode.equals(t.getBusinessObjectCode())) {
                return false;
            }
            return isMatchRequestForOperation(t, request, businessOperationCode);
        }).collect(Collectors.toList());
    }

    private <T extends BaseDataSecurityRuleDTO> List<T> filterByBusinessObject(List<T> ruleList,
                                                                               String businessObjectCode) {
        if (!StringUtils.hasText(businessObjectCode)) {
            return Collections.emptyList();
        }
        // Business-object rules need no API match; every rule of that type for the object applies
        // to any request on it.
        return ruleList.stream().filter(t -> {
            if (!DataPermissionType.BUSINESS_OBJECT_RULE.name().equals(t.getPermissionType())) {
                return false;
            }
            if (!businessObjectCode.equals(t.getBusinessObjectCode())) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * 通过业务操作编码查询对应的业务对象编码
     *
     * @param businessOperationCode 业务操作编码
     * @return 业务对象编码
     */
    private String queryBusinessObjectCodeByBusinessOperationCode(String businessOperationCode) {
        SysBusinessOperationDTO businessOperation = roleDataPermissionRuleCacheInterface.getBusinessOperationByBusinessOperationCode(businessOperationCode);
        // An unknown operation code fails with an IllegalArgumentException carrying the operation
        // code, not a null object code.
        Assert.notNull(businessOperation, "业务操作[" + businessOperationCode + "]不存在");
        return businessOperation.getBusinessObjectCode();
    }

    /**
     * 获取业务对象编码
     *
     * @param request 请求
     * @return businessObjectCode
     */
    private String obtainBusinessObjectCode(HttpServletRequest request) {
        // A business object named in a request header wins over any annotation on the handler.
        String businessObjectCode = request.getHeader("X-Cloudt-BusinessObject");
        if (StringUtils.hasText(businessObjectCode)) {
            return businessObjectCode;
        }

        // These attributes hold annotations placed on the request elsewhere; either may be absent.
        BusinessObject businessObject = (BusinessObject) request.getAttribute("cloudt-businessObject");
        BusinessObjectOperation businessOperation = (BusinessObjectOperation) request.getAttribute("cloudt-businessObject-operation");
        if (businessOperation == null && businessObject == null) {
            return null;
        }

        if (businessOperation != null) {
            // The value "@BusinessObject" tells the operation to use the class-level business
            // object, which yields null when that annotation is absent.
            if ("@BusinessObject".equals(businessOperation.businessObjectType())) {
                return businessObject == null ? null : businessObject.businessType().split(":")[0];
            } else {
                return businessOperation.businessObjectType().split(":")[0];
            }
        }

        // Reached only when the operation annotation is absent, so businessObject is non-null
        // here; the part before the first colon is returned.
        return businessObject.businessType().split(":")[0];
    }

    /**
     * 获取操作编码
     *
     * @param request 请求
     * @return operationCode
     */
    private String obtainBusinessOperationCode(HttpServletRequest request) {
        // As with the object code, the header takes precedence over the operation annotation.
        String businessOperationCode = request.getHeader("X-Cloudt-BusinessOperation");
        if (StringUtils.hasText(businessOperationCode)) {
            return businessOperationCode;
        }

        BusinessObjectOperation businessOperation = (BusinessObjectOperation) request.getAttribute("cloudt-businessObject-operation");
        if (businessOperation == null) {
            return null;
        }

        // A blank operation code on the annotation is reported as null, so callers see no
        // operation code.
        return StringUtils.hasText(businessOperation.operationCode()) ? businessOperation.operationCode() : null;
    }

    /**
     * 判断当前的请求是否为规则中的某个操作请求
     *
     * @param rule           权限规则
     * @param request        请求
     * @param operationCode operationCode
     * @return isMatch
     */
    private <T extends BaseDataSecurityRuleDTO> boolean isMatchRequestForOperation(@NotNull T rule, @NotNull HttpServletRequest request,
                                                                                  String operationCode) {
        // Header方式
        String apiCode = request.getHeader("apiCode");
        // When an apiCode header is present, it alone decides the match and method and path are
        // not compared.
        if (StringUtils.hasText(apiCode)) {
            return apiCode.equals(rule.getApiPermissionCode());
        }
        // 如果接口权限编码和操作编码相同，直接返回
        // 接口权限编码也可以当作操作编码使用
        if (rule.getApiPermissionCode().equals(operationCode)) {
            return true;
        }

        // 接口请求方法
        if (!request.getMethod().equalsIgnoreCase(rule.getApiPermissionRequestType())) {
            return false;
        }

        // 接口请求路径，有路径变量时需先填充占位符再比较
        // 请求路径
        String uri = request.getRequestURI();
        // 获取路径变量
        Map<String, Object> pathVariables = HttpServletUtil.getPathVariables(request);
        // With no path variables the URI must equal the rule path exactly, for example
        // "/order/list".
        if (pathVariables.isEmpty()) {
            return uri.equals(rule.getApiPermissionPath());
        }

        // 填充路径中的占位符
        String path = StringUtils.hasText(rule.getPermissionType()) ?
                StrUtil.format(rule.getApiPermissionPath(), pathVariables) :
                MessageFormat.format(rule.getApiPermissionPath(), pathVariables.values().toArray());

        // The filled path must equal the request URI exactly; no prefix or pattern matching is
        // done.
        return uri.equals(path);
    }

}
