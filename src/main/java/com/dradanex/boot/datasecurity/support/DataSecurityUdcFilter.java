/*
 * Trims UDC code lists down to the values allowed by the current user's row data-permission rules
 * for the menu named in the request's menuCode header. doFilter first checks support(). It then
 * loads the applicable rules through obtainAuthedUdcValue and groups them by "appCode:udcCode".
 * Every list with a matching key gets all of that key's include and exclude values merged and has
 * its value list replaced in place. Lists without a matching rule keep all their values, and so
 * does every list when the gate fails or no rule applies.
 */
package com.dradanex.boot.datasecurity.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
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
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>数据安全UDC过滤器
 */
public class DataSecurityUdcFilter implements UdcFilter {

    /**
     * LOGGER
     */
    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(DataSecurityUdcFilter.class);
    /**
     * 属性
     */
    private final DataSecurityProperties properties;

    /**
     *
     * @param properties 属性
     */
    public DataSecurityUdcFilter(DataSecurityProperties properties) {
        this.properties = properties;
    }

    @Override
    public void doFilter(List<SysUdcDTO> udcList) {
        // Returning here leaves every list exactly as passed in.
        if (!support()) {
            return;
        }

        // 可过滤的UDC，包含重复UDC
        Map<String, List<SysUdcDTO>> udcListMap = filterUdc(udcList);

        // When no list has any values there is nothing to trim, so the rule lookup is skipped.
        if (udcListMap.isEmpty()) {
            return;
        }

        // 获取授权的UDC值
        List<FilteredUdc> authUdcValueList = obtainAuthedUdcValue();

        if (authUdcValueList.isEmpty()) {
            return;
        }

        // E.g. a rule with bs1 "sys" and bs2 "STATUS" gets key "sys:STATUS", which is matched
        // against each list's app code and UDC code at the lookup below.
        Map<String, List<FilteredUdc>> udcValuesMap = authUdcValueList.stream()
                .collect(Collectors.groupingBy(t -> (t.getAppCode() + ":" + t.getUdcCode())));

        if (logger.isDebugEnabled()) {
            logger.debug("可过滤的UDC：{}", String.join(", ", udcValuesMap.keySet()));
        }

        List<FilteredUdc> filteredValueList = null;
        List<SysUdcDTO.UdcValue> resultValueList = null;
        for (SysUdcDTO udcDTO : udcList) {
            if (udcDTO == null || CollUtil.isEmpty(udcDTO.getValueList())) {
                continue;
            }
            filteredValueList = udcValuesMap.get(udcDTO.getAppCode() + ":" + udcDTO.getUdcCode());
            if (filteredValueList == null) {
                continue;
            }

            // Several rules, e.g. from different roles, can share a key; their values are unioned
            // before filtering.
            Set<String> includeValues = new HashSet<>();
            Set<String> excludeValues = new HashSet<>();
            for (FilteredUdc filteredUdc : filteredValueList) {
                if (CollUtil.isNotEmpty(filteredUdc.getUdcValueInclude())) {
                    includeValues.addAll(filteredUdc.getUdcValueInclude());
                }
                if (CollUtil.isNotEmpty(filteredUdc.getUdcValueExclude())) {
                    excludeValues.addAll(filteredUdc.getUdcValueExclude());
                }
            }

            // Exclude wins over include: with include {A,B}, exclude {B} and values A,B,C only A
            // remains; with include {A} alone only A remains; with neither, all values remain.
            resultValueList = udcDTO.getValueList().stream().filter(t -> {
                if (!excludeValues.isEmpty()) {
                    return includeValues.isEmpty() ? !excludeValues.contains(t.getUdcValueCode())
                            : !excludeValues.contains(t.getUdcValueCode()) && includeValues.contains(t.getUdcValueCode());
                }
                if (!includeValues.isEmpty()) {
                    return includeValues.contains(t.getUdcValueCode());
                }
                return true;
            }).collect(Collectors.toList());
            // Mutates the caller's DTO rather than returning a copy.
            udcDTO.setValueList(resultValueList);
        }
    }

    /**
     * 是否支持
     *
     * @return 是否支持
     */
    private boolean support() {
        // Only an explicit FALSE disables filtering; a null enabled flag counts as on.
        if (Boolean.FALSE.equals(properties.getEnabled()) || Boolean.FALSE.equals(properties.getUdc().getEnabled())) {
            logger.debug("数据权限已禁用");
            return false;
        }

        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request == null) {
            return false;
        }

        // The attribute must be exactly Boolean.TRUE; if it is absent the filter does nothing.
        Boolean support = (Boolean) request.getAttribute("cloudt-udc-filter-support");
        if (!Boolean.TRUE.equals(support)) {
            return false;
        }

        String menuCode = request.getHeader("menuCode");
        if (!StringUtils.hasText(menuCode)) {
            return false;
        }

        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // A user with no roles is left unfiltered.
        if (user == null || CollUtil.isEmpty(user.getUser().getRoles())) {
            return false;
        }

        return true;
    }

    /**
     * 分类UDC
     *
     * @param udcList UDC列表
     * @return 分类UDC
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
            // Groups by UDC code alone, so lists from different apps with the same code share one
            // entry.
            udcListMap.computeIfAbsent(udcDTO.getUdcCode(), k -> new ArrayList<>(4)).add(udcDTO);
        }
        return udcListMap;
    }

    /**
     * 获取已授权的UDC值集合
     *
     * @return 已授权的UDC值
     */
    private List<FilteredUdc> obtainAuthedUdcValue() {
        SysDprRoleApiRowColumnRuleDTO userRoleDpr = DataSecurityUtil.getAllDataPermission();
        if (userRoleDpr == null || CollUtil.isEmpty(userRoleDpr.getSysDprRoleApiDataRuleListQueryDTO())) {
            return Collections.emptyList();
        }

        HttpServletRequest request = HttpServletUtil.currentRequest();
        // Throws IllegalArgumentException without a request; doFilter only gets here after
        // support() has found one.
        Assert.notNull(request, "request为空");
        String menuCode = request.getHeader("menuCode");

        // Keeps only rules for the current menu whose value type is BUSINESS or COMP, whose data
        // set is "UDC", and whose value, bs1 and bs2 are all non-blank.
        return userRoleDpr.getSysDprRoleApiDataRuleListQueryDTO().stream().filter(t ->
                // 必须是当前菜单
                menuCode.equals(t.getMenusCode()) &&
                        // 行规则 BUSINESS COMPLEX
                        (
                                DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_BUSINESS.name().equals(t.getDprRuleValueType()) ||
                                        DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_COMP.name().equals(t.getDprRuleValueType())
                        ) &&
                        // 行规则 数据集为UDC
                        "UDC".equals(t.getDataSet()) &&
                        // 值、BS1、BS2都不为空
                        CharSequenceUtil.isAllNotBlank(t.getDprRuleValue(), t.getBs1(), t.getBs2())
        ).map(t -> {
            FilteredUdc filteredUdc = new FilteredUdc();
            filteredUdc.setAppCode(t.getBs1());
            filteredUdc.setUdcCode(t.getBs2());

            // Splits on commas without trimming, so "A, B" yields "A" and " B".
            List<String> values = Arrays.asList(t.getDprRuleValue().split(","));
            // Equal and InList become includes, while NotEqual and NotIn become excludes; any
            // other condition leaves both lists null, which the merge skips, so such a rule keeps
            // all values.
            if (DprRuleConditionEnum.Equal.name().equals(t.getDprRuleCondition()) ||
                    DprRuleConditionEnum.InList.name().equals(t.getDprRuleCondition())) { // 包含
                filteredUdc.setUdcValueInclude(values);
                filteredUdc.setUdcValueExclude(Collections.emptyList());
            } else if (DprRuleConditionEnum.NotEqual.name().equals(t.getDprRuleCondition()) ||
                    DprRuleConditionEnum.NotIn.name().equals(t.getDprRuleCondition())) { // 排除
                filteredUdc.setUdcValueInclude(Collections.emptyList());
                filteredUdc.setUdcValueExclude(values);
            }
            // 其他规则默认包含全部

            return filteredUdc;
        }).collect(Collectors.toList());
    }

    /**
     * 经过本过滤器过滤后的UDC值
     */
    static class FilteredUdc {
        private String appCode;
        private String udcCode;
        /**
         * Allowed value codes; null or empty adds no include limit.
         */
        private List<String> udcValueInclude;
        /**
         * Forbidden value codes; null or empty adds no exclusion.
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

        public List<String> getUdcValueInclude() {
            return udcValueInclude;
        }

        public void setUdcValueInclude(List<String> udcValueInclude) {
            this.udcValueInclude = udcValueInclude;
        }

        public List<String> getUdcValueExclude() {
            return udcValueExclude;
        }

        public void setUdcValueExclude(List<String> udcValueExclude) {
            this.udcValueExclude = udcValueExclude;
        }
    }
}
