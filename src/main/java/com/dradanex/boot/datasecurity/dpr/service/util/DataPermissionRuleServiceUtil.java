package com.dradanex.boot.datasecurity.dpr.service.util;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataPermissionRuleServiceUtil {

    /**
     * 数据规则异常都走这里
     * @param str
     * @param rule
     */
    public static void throwRuntimeException( String str,SysDprRoleApiDataRuleListQueryDTO rule){
        Gson gson = new Gson();
        String data = gson.toJson(rule);
        //前端接口上返回
        throw new RuntimeException("数据权限异常："+ str+data);
    }

    /**
     * 规则类型值进行判断条件分类
     * @param mapBuilder
     * @param rule
     */
    public static void dprRuleValueTypeMapBuilder(MapBuilder mapBuilder,SysDprRoleApiDataRuleListQueryDTO rule){
        String dprRuleValueType = rule.getDprRuleValueType();
        String value = rule.getDprRuleValue();
        String ruleCondition = rule.getDprRuleCondition();
        switch (DprRuleConditionEnum.valueOf(ruleCondition)){
            //规则单个值：1字段名包含，2开始以，3，以什么结束，4等于，5不等于，6小于，7小于等于，8大于，9大于等于
            case Contain:
            case EndWith:
            case StartWith:
            case Equal:
            case LessThan:
            case LessEqual:
            case GreaterThan:
            case GreaterEqual:
            case NotEqual:
                mapBuilderFieldValueOne(mapBuilder,value,rule);
                break;

            //规则范围值：1介于两值之间，2不介于两值之间
            case Between:
            case NotBetween:
                mapBuilderFieldValueTwo(mapBuilder,value,rule);
                break;
            // 规则多值：1包含，2不包含
            case InList:
            case NotIn:
                mapBuilderFieldValueMulti(mapBuilder,value,rule);
                break;
            default:
                throwRuntimeException("非法的运算符设置，请尽快联系管理员。：",rule);
                break;
        }

    }
    private static void mapBuilderFieldValueMulti(MapBuilder mapBuilder, String value,SysDprRoleApiDataRuleListQueryDTO rule) {
        String[] values = value.split(",");
        //多值时：规则值 value1,value2,value3 这样的数据结构
        if (values.length == 0) {//当前规则条件操作为“多值判断”但规则值却为空
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：",rule);
        }
        List<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        mapBuilder.field(rule.getDprRuleField(), stringList)
                .op(rule.getDprRuleCondition());
    }

    private static void mapBuilderFieldValueOne(MapBuilder mapBuilder, String value,SysDprRoleApiDataRuleListQueryDTO rule) {
        mapBuilder.field(rule.getDprRuleField(), new Object[]{value})
                .op(rule.getDprRuleCondition());
    }

    private static void mapBuilderFieldValueTwo(MapBuilder mapBuilder, String value,SysDprRoleApiDataRuleListQueryDTO rule) {
        String[] values = value.split(",");
        //规则范围值时，必须有2个值  value1,value2
        if (values.length <= 1) {
            throwRuntimeException("错误的规则值参数，请尽快联系管理员。：",rule);
        }
        List<String> stringList = new ArrayList<>(values.length);
        Collections.addAll(stringList, values);
        mapBuilder.field(rule.getDprRuleField(), stringList)
                .op(rule.getDprRuleCondition());
    }
}
