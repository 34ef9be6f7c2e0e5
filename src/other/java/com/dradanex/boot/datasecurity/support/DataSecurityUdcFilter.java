/*
 * Narrows the value lists of UDC entries in place, following the current user's data-permission
 * rules for the menu named in the request's menuCode header. doFilter first calls support(), which
 * requires data permission and UDC filtering to be enabled, the request to carry the support flag
 * and a menuCode header, and the user to have roles. obtainAuthedUdcValue then turns the matching
 * business rules for that menu into FilteredUdc include/exclude lists. These are grouped by
 * appCode:udcCode, and each matching entry's value list is replaced by the values that survive. A
 * current HTTP request and security context must be available when doFilter runs.
 */
package com.dradanex.boot.datasecurity.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.config.DataSecurityProperties;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleValueTypeEnum;
import com.dradanex.boot.filter.UdcFilter;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.dto.SysUdcDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * UDC过滤器实现
 */
public class DataSecurityUdcFilter implements UdcFilter {

    private static final Logger log = LoggerFactory.getLogger(DataSecurityUdcFilter.class);

    private final DataSecurityProperties properties;

    public DataSecurityUdcFilter(DataSecurityProperties properties) {
        this.properties = properties;
    }

    /**
     * 数据权限过滤
     *
     * @param udcList UDC列表
     */
    @Override
    public void doFilter(List<SysUdcDTO> udcList) {
        if (!support()) { // 不支持过滤UDC
            return;
        }
        // The map only serves as an emptiness check here. The loop below walks udcList itself and
        // matches entries by appCode:udcCode, not by this map's udcCode keys.
        Map<String, List<SysUdcDTO>> udcListMap = filterUdc(udcList);
        if (udcListMap.isEmpty()) {// 要过滤的UDC为空
            return;
        }
        List<FilteredUdc> authUdcValueList = obtainAuthedUdcValue();
        if (authUdcValueList.isEmpty()) {// 有权限的UDC项为空
            return;
        }
        // Several rules can target the same UDC. For example, two rules for app A and udc B both
        // land under key "A:B", and their value sets are merged below.
        Map<String, List<FilteredUdc>> udcValuesMap = authUdcValueList.stream()
                .collect(Collectors.groupingBy(t -> t.getAppCode() + ":" + t.getUdcCode()));
        if (log.isDebugEnabled()) {
            log.debug("可过滤的UDC：{}", String.join(", ", udcValuesMap.keySet()));
        }

        // UDC过滤
        List<FilteredUdc> filteredValueList = null;
        List<SysUdcDTO.UdcValue> resultValueList = null;
        for (SysUdcDTO udcDTO : udcList) {
            if (udcDTO == null || CollUtil.isEmpty(udcDTO.getValueList())) {
                continue;
            }
            // The key must be built exactly as in the grouping above, appCode + ":" + udcCode, or
            // no rule will match this entry.
            filteredValueList = udcValuesMap.get(udcDTO.getAppCode() + ":" + udcDTO.getUdcCode());
            if (filteredValueList == null) { // 此udc项不需要过滤
                continue;
            }
            // Include and exclude values from all rules for this UDC are unioned, so one rule can
            // widen what another allows.
            Set<String> includeValues = new HashSet<>();
            Set<String> excludeValues = new HashSet<>();
            for (FilteredUdc filteredUdc : filteredValueList) {
                // Rules whose condition is none of the four handled kinds leave both lists null,
                // so they contribute nothing here.
                if (CollUtil.isNotEmpty(filteredUdc.getUdcValueInclude())) {
                    includeValues.addAll(filteredUdc.getUdcValueInclude());
                }
                if (CollUtil.isNotEmpty(filteredUdc.getUdcValueExclude())) {
                    excludeValues.addAll(filteredUdc.getUdcValueExclude());
                }
            }
            resultValueList = udcDTO.getValueList().stream()
                    .filter(t -> {
                        if (!excludeValues.isEmpty()) {
                            return includeValues.isEmpty()
                                    ? !excludeValues.contains(t.getUdcValueCode())
                                    : (!excludeValues.contains(t.getUdcValueCode()) && includeValues.contains(t.getUdcValueCode()));
                        }
                        if (!includeValues.isEmpty()) {
                            return includeValues.contains(t.getUdcValueCode());
                        }
                        return true;
                    }).collect(Collectors.toList());
            // The list is overwritten on the caller's own DTO, so the caller sees the narrowed
            // values without a return value.
            udcDTO.setValueList(resultValueList);
        }
    }

    /**
     * 是否支持过滤请求
     *
     * @return true支持，false 否
     */
    private boolean support() {
        // Only an explicit FALSE disables filtering; a null enabled flag counts as enabled.
        if (Boolean.FALSE.equals(properties.getEnabled())
                || Boolean.FALSE.equals(properties.getUdc().getEnabled())) { // 数据权限未开启
            log.debug("数据权限已禁用");
            return false;
        }
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request == null) {
            return false;
        }
        // The attribute must be exactly Boolean.TRUE. A missing attribute yields null, and
        // filtering is skipped.
        Boolean support = (Boolean) request.getAttribute("cloudt-udc-filter-support");
        if (!Boolean.TRUE.equals(support)) {
            return false;
        }
        // A menu code is required because obtainAuthedUdcValue selects rules by this header.
        String menuCode = request.getHeader("menuCode");
        if (!StringUtils.hasText(menuCode)) { // 菜单code不存在，过滤不支持
            return false;
        }
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null || CollUtil.isEmpty(user.getUser().getRoles())) {
            return false;
        }
        return true;
    }

    /**
     * 过滤udcList
     *
     * @param udcList 待过滤的UDC列表
     * @return key为udcCode
     */
    private Map<String, List<SysUdcDTO>> filterUdc(List<SysUdcDTO> udcList) {
        if (CollUtil.isEmpty(udcList)) {
            return Collections.emptyMap();
        }
        Map<String, List<SysUdcDTO>> udcListMap = new HashMap<>(udcList.size());
        for (SysUdcDTO udcDTO : udcList) {
            if (udcDTO == null || CollUtil.isEmpty(udcDTO.getValueList())) {
                continue;
            }
            // Skips null entries and entries with empty value lists. Entries sharing a udcCode
            // across different apps end up in the same list.
            udcListMap.computeIfAbsent(udcDTO.getUdcCode(), k -> new ArrayList<>(4))
                    .add(udcDTO);
        }
        return udcListMap;
    }

    /**
     * 获取用户权限下的UDC
     *
     * @return 有权限的UDC数据
     */
    private List<FilteredUdc> obtainAuthedUdcValue() {
        // All rules for the user's roles are fetched and then narrowed to the current menu below.
        SysDprRoleApiRowColumnRuleDTO userRoleDpr = DataSecurityUtil.getAllDataPermission();
        if (userRoleDpr == null || CollUtil.isEmpty(userRoleDpr.getSysDprRoleApiDataRuleListQueryDTO())) {
            return Collections.emptyList();
        }
        HttpServletRequest request = HttpServletUtil.currentRequest();
        // Throws IllegalArgumentException when no request is bound. On the doFilter path,
        // support() has already returned false in that case.
        Assert.notNull(request, "request为空");
        // menuCode.equals below relies on support() having seen a non-blank header on this same
        // request.
        String menuCode = request.getHeader("menuCode");

        // A rule qualifies only if it belongs to this menu, is a business-value rule on the UDC
        // data set, and has a non-blank value, bs1 and bs2, which become appCode and udcCode.
        return userRoleDpr.getSysDprRoleApiDataRuleListQueryDTO().stream()
                .filter(t -> menuCode.equals(t.getMenusCode())
                        && DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_BUSINESS.name().equals(t.getDprRuleValueType())
                        && "UDC".equals(t.getDataSet()) // 业务数据
                        && CharSequenceUtil.isAllNotBlank(t.getDprRuleValue(), t.getBs1(), t.getBs2()))
                .map(t -> {
                    FilteredUdc filteredUdc = new FilteredUdc();
                    filteredUdc.setAppCode(t.getBs1());
                    filteredUdc.setUdcCode(t.getBs2());
                    // Arrays.asList over split gives a fixed-size list. "A,B" becomes [A, B], and
                    // values are not trimmed, so "A, B" keeps " B".
                    List<String> values = Arrays.asList(t.getDprRuleValue().split(","));
                    // Equal and InList produce include lists, and NotEqual and NotIn produce
                    // exclude lists. Any other condition returns a FilteredUdc with both lists
                    // left null.
                    if (DprRuleConditionEnum.Equal.name().equals(t.getDprRuleCondition())
                            || DprRuleConditionEnum.InList.name().equals(t.getDprRuleCondition())) {
                        filteredUdc.setUdcValueInclude(values);
                        filteredUdc.setUdcValueExclude(Collections.emptyList());
                    } else if (DprRuleConditionEnum.NotEqual.name().equals(t.getDprRuleCondition())
                            || DprRuleConditionEnum.NotIn.name().equals(t.getDprRuleCondition())) {
                        filteredUdc.setUdcValueInclude(Collections.emptyList());
                        filteredUdc.setUdcValueExclude(values);
                    }
                    return filteredUdc;
                })
                .collect(Collectors.toList());
    }

    /**
     * Mutable holder for one rule's target UDC and its include or exclude values. Instances are
     * built in obtainAuthedUdcValue and read in doFilter.
     */
    static class FilteredUdc {
        /**
         * udc服务code
         */
        private String appCode;

        /**
         * udc的code
         */
        private String udcCode;

        /**
         * 包含此列表里的值
         */
        private List<String> udcValueInclude;

        /**
         * 排除此列表里的值
         */
        private List<String> udcValueExclude;

        public String getAppCode() {
            return appCode;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public String getUdcCode() {
            return udcCode;
        }

        public void setUdcCode(String udcCode) {
            this.udcCode = udcCode;
        }

        /**
         * May return null when the rule's condition was not one of the handled kinds; doFilter
         * guards this with CollUtil.isNotEmpty.
         */
        public List<String> getUdcValueInclude() {
            return udcValueInclude;
        }

        public void setUdcValueInclude(List<String> udcValueInclude) {
            this.udcValueInclude = udcValueInclude;
        }

        /**
         * Likewise null for unhandled conditions; an empty list means the rule excludes nothing.
         */
        public List<String> getUdcValueExclude() {
            return udcValueExclude;
        }

        public void setUdcValueExclude(List<String> udcValueExclude) {
            this.udcValueExclude = udcValueExclude;
        }
    }
}
