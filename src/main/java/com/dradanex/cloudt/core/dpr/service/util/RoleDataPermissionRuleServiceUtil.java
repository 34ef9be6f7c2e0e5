/*
 * Builds the pieces of role-based data permission rules: it decides whether a rule's API entry
 * matches an incoming request, and turns a rule's field, condition and value into a BeanSearcher
 * MapBuilder filter. filterApiUrl checks the request first. dprRuleValueTypeMapBuilder then sends
 * each rule to a single-value, two-value or comma-list helper, chosen by the condition name. Every
 * invalid rule ends in throwRuntimeException, which adds the whole rule to the message as Gson
 * JSON.
 */
package com.dradanex.cloudt.core.dpr.service.util;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.core.dpr.content.DprRuleConditionEnum;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

public class RoleDataPermissionRuleServiceUtil {

    /**
     * 统一运行时异常处理
     *
     * @param msg  描述信息
     * @param rule 数据权限对象
     */
    public static void throwRuntimeException(String msg, SysDprRoleApiDataRuleListQueryDTO rule) {
        Gson gson = new Gson();
        String data = gson.toJson(rule);
        // The message is the fixed prefix, then msg, then the rule's JSON, with no separator
        // between them.
        throw new RuntimeException("数据权限异常：" + msg + data);
    }


    private static String ruleConditionCheckBeanSearcherOp(String dprRuleCondition) {
        // Returns the condition unchanged when DprRuleConditionEnum.getValue gives a non-null
        // result for it, and throws otherwise.
        if (DprRuleConditionEnum.getValue(dprRuleCondition) != null) {
            return dprRuleCondition;
        } else {
            throw new RuntimeException("非法的运算符设置，请尽快联系管理员。：" + dprRuleCondition);
        }
    }


    public static boolean filterApiUrl(SysDprRoleApiDataRuleListQueryDTO dto, String getMethod, String
            requestUrl, String[] pathObj) {
        // A rule with no request type never matches. The HTTP method is compared
        // case-insensitively, so "GET" matches "get". getMethod must not be null.
        if (dto.getApiPermissionRequestType() == null || !dto.getApiPermissionRequestType().toLowerCase().equals(
                getMethod.toLowerCase())) {
            return false;
        }
        String apiPath = dto.getApiPermissionPath();
        // With no path parameters, the configured path is used as a plain prefix of the request
        // URL.
        if (pathObj == null || pathObj.length == 0) {
            return requestUrl.startsWith(apiPath);
        }
        // Placeholders such as {0} are filled from pathObj. For example, "/api/user/{0}" with
        // ["5"] becomes "/api/user/5", which is then prefix-matched, so "/api/user/5/detail" also
        // matches.
        String apiPathFormat = MessageFormat.format(apiPath, pathObj);

        return requestUrl.startsWith(apiPathFormat);
    }

    public static void dprRuleValueTypeMapBuilder(MapBuilder mapBuilder,
                                                  SysDprRoleApiDataRuleListQueryDTO rule) {
        String valueType = rule.getDprRuleValueType();
        String value = rule.getDprRuleValue();
        String ruleCondition = rule.getDprRuleCondition();
        // The condition's enum name is passed as the MapBuilder op. Equal through EndWith take one
        // value, Between and NotBetween take a list of at least two, and InList and NotIn take a
        // list. A null condition fails here with a NullPointerException.
        if (ruleCondition.equals(DprRuleConditionEnum.Equal.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.NotEqual.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.GreaterEqual.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.GreaterThan.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.LessEqual.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.LessThan.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.Contain.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.StartWith.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.EndWith.name())) {
            mapBuilderFieldValueOne(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.Between.name())) {
            mapBuilderFieldValueTwo(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.NotBetween.name())) {
            mapBuilderFieldValueTwo(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.InList.name())) {
            mapBuilderFieldValueMulti(mapBuilder, value, rule);
        } else if (ruleCondition.equals(DprRuleConditionEnum.NotIn.name())) {
            mapBuilderFieldValueMulti(mapBuilder, value, rule);
        } else {
            throwRuntimeException("非法的运算符设置，请尽快联系管理员。：", rule);
        }
    }

    private static void mapBuilderFieldValueMulti(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {
        // String.split drops trailing empty parts. "a,b,c" gives three items, "" still gives one
        // empty item, and only a value made of commas alone, such as ",,", reaches length 0.
        String[] values = value.split(",");
        if (values.length == 0) {
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：", rule);
        }
        ArrayList<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        mapBuilder.field(rule.getDprRuleField(), stringList).op(rule.getDprRuleCondition());
    }

    private static void mapBuilderFieldValueOne(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {
        mapBuilder.field(rule.getDprRuleField(), value).op(rule.getDprRuleCondition());
    }

    private static void mapBuilderFieldValueTwo(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {
        String[] values = value.split(",");
        // At least two parts are required: "10" throws, and "10,20" passes. Extra parts are not
        // rejected, so "10,20,30" passes all three on.
        if (values.length <= 1) {
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：", rule);
        }
        ArrayList<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        mapBuilder.field(rule.getDprRuleField(), stringList).op(rule.getDprRuleCondition());
    }
}
