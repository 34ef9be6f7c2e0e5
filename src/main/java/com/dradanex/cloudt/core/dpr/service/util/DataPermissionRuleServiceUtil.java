/*
 * Turns configured data-permission rules into Bean Searcher query conditions and decides which
 * rules apply to a request. The two filter methods first match a rule's HTTP method without regard
 * to case. They then match its path through isApiPath, which can fill path parameters into the
 * configured pattern. dprRuleValueTypeMapBuilder chooses how to split a rule's value from its
 * condition and adds one field-and-operator pair to the caller's MapBuilder. A malformed rule ends
 * in a RuntimeException that carries the rule as JSON.
 */
package com.dradanex.cloudt.core.dpr.service.util;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.core.dpr.content.DprRuleConditionEnum;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DataPermissionRuleServiceUtil {

    /**
     * 抛出异常
     */
    public static void throwRuntimeException(String msg, SysDprRoleApiDataRuleListQueryDTO rule) {
        Gson gson = new Gson();
        // The whole rule is serialized so the message shows which field, condition and value
        // caused the failure.
        String data = gson.toJson(rule);
        throw new RuntimeException("数据权限异常：" + msg + data);
    }


    /**
     * 规则表达式检查
     *
     * @return
     */
    private static String ruleConditionCheckBeanSearcherOp(String dprRuleCondition) {
        // The condition is returned unchanged when the enum lookup finds it; otherwise the call
        // aborts with the condition in the message.
        if (DprRuleConditionEnum.getValue(dprRuleCondition) != null) {
            return dprRuleCondition;
        } else {
            throw new RuntimeException("非法的运算符设置，请尽快联系管理员。：" + dprRuleCondition);
        }
    }


    /**
     * 过滤出合法的 API URL
     *
     * @param dto
     * @param getMethod
     * @param requestUrl
     * @param pathObj
     * @return
     */
    public static boolean filterRowAuthApiUrl(SysDprRoleApiDataRuleListQueryDTO dto, String getMethod, String requestUrl, String[] pathObj) {
        // 未配置请求类型的规则不参与匹配
        if(dto.getApiPermissionRequestType()==null) return false;
        // Both sides are lower-cased, so a rule stored as "GET" matches a request method of "get".
        if (!dto.getApiPermissionRequestType().toLowerCase().equals(getMethod.toLowerCase())) {
            return false;
        }
        String apiPath = dto.getApiPermissionPath();
        return isApiPath(apiPath, requestUrl, pathObj);
    }

    /**
     * 过滤出合法的 API URL
     *
     * @param dto
     * @param getMethod
     * @param requestUrl
     * @param pathObj
     * @return
     */
    public static boolean filterColumnAuthApiUrl(SysDpcRoleApiFieldsDTO dto, String getMethod, String requestUrl, String[] pathObj) {
        // 未配置请求类型的规则不参与匹配
        if(dto.getApiPermissionRequestType()==null) return false;
        // Column permission entries are matched the same way as row rules.
        if (!dto.getApiPermissionRequestType().toLowerCase().equals(getMethod.toLowerCase())) {
            return false;
        }
        String apiPath = dto.getApiPermissionPath();
        return isApiPath(apiPath, requestUrl, pathObj);
    }


    /**
     * URL 模式匹配
     *
     * @param apiPath    权限URL配置
     * @param requestUrl 实际请求URL
     * @param pathObj    PATH上的参数
     * @return
     */
    private static boolean isApiPath(String apiPath, String requestUrl, String[] pathObj) {
        if (pathObj != null && pathObj.length != 0) {
            // With path parameters the configured path is a MessageFormat pattern: "/user/{0}"
            // with pathObj ["42"] becomes "/user/42" before the exact comparison. Single quotes in
            // the pattern act as MessageFormat quoting.
            MessageFormat format = new MessageFormat(apiPath);
            String apiPathFormat = format.format(pathObj);
            return apiPathFormat.equals(requestUrl);
        } else {
            // Without parameters, only an exact, case-sensitive string match counts.
            return apiPath.equals(requestUrl);
        }
    }


    /**
     * 运算符 规则设置
     *
     * @param mapBuilder
     * @param rule
     */
    public static void dprRuleValueTypeMapBuilder(MapBuilder mapBuilder, SysDprRoleApiDataRuleListQueryDTO rule) {
        String value = rule.getDprRuleValue();
        String ruleCondition = rule.getDprRuleCondition();
        // valueOf needs the exact enum constant name and throws for an unknown or null name, so
        // the default branch only catches constants not listed here.
        switch (DprRuleConditionEnum.valueOf(ruleCondition)) {
            case Equal:// "="
            case EndWith:
            case StartWith:
            case Contain:
            case LessThan:
            case LessEqual:
            case GreaterThan:
            case GreaterEqual:
            case NotEqual:
                // 单个参数 "是" 比如 "="、 以...结束、 以...开始 、 包含 、 大于等于、大于、小于等于、小于
            {
                mapBuilderFieldValueOne(mapBuilder, value, rule);
                break;
            }
            case Between:
            case NotBetween: {
                // 范围 比如变量名 between 此处为值1,值2  >=值1，<=值2
                mapBuilderFieldValueTwo(mapBuilder, value, rule);
                break;
            }
            case InList:
            case NotIn: {
                // 数组类型   类属性 in (数组1，数组2， 数组n)
                mapBuilderFieldValueMulti(mapBuilder, value, rule);
                break;
            }
            default: {
                // 异常
                throwRuntimeException("非法的运算符设置，请尽快联系管理员。：", rule);
            }
        }

    }

    /**
     * Multi ("in", "not in") 数组类型
     *
     * @param mapBuilder
     * @param value
     * @param rule
     */
    private static void mapBuilderFieldValueMulti(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {
        // split drops trailing empty strings, so only a value made purely of commas gives length
        // 0. An empty value yields one empty element, and parts are not trimmed: "a, b" gives "a"
        // and " b".
        String[] values = value.split(",");
        if (values.length == 0) {
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：", rule);
        }
        ArrayList<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        // The raw condition string is passed on as the operator name.
        mapBuilder.field(rule.getDprRuleField(), stringList).op(rule.getDprRuleCondition());
    }


    /**
     * 单个参数 "是" 比如 "="、 以...结束、 以...开始 、 包含 、大于等于、大于、小于等于、小于
     *
     * @param mapBuilder
     * @param value
     * @param rule
     */
    private static void mapBuilderFieldValueOne(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {
        // The value is not split, so "a,b" is compared as one string.
        mapBuilder.field(rule.getDprRuleField(), new Object[]{value}).op(rule.getDprRuleCondition());
    }

    /**
     * 范围 比如变量名 between 此处为值1,值2  >=值1，<=值2
     *
     * @param mapBuilder
     * @param value
     * @param rule
     */
    private static void mapBuilderFieldValueTwo(MapBuilder mapBuilder, String value, SysDprRoleApiDataRuleListQueryDTO rule) {

        String[] values = value.split(",");
        // At least two parts are required: "1,10" gives ["1","10"], and any extra parts are passed
        // along too.
        if (values.length <= 1) {
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：", rule);
        }
        ArrayList<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        mapBuilder.field(rule.getDprRuleField(), stringList).op(rule.getDprRuleCondition());
    }

}
