package com.dradanex.boot.datasecurity.jpa.strategy;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ReflectUtil;

import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy.IntegerEqualStrategy;
import com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy.IntegerInStrategy;
import com.dradanex.boot.datasecurity.jpa.strategy.intgerStrategy.IntegerNotInStrategy;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * 按实体字段的类型及规则条件，选择生成QueryDSL条件的策略
 */
public final class RuleStrategyManager {

    /**
     * 已有的策略：类型名 + 条件
     */
    private static final Map<String, RuleStrategy> STRATEGIES = Map.of(
            TypeNames.INTEGER + DprRuleConditionEnum.Equal.name(), new IntegerEqualStrategy(),
            TypeNames.INTEGER + DprRuleConditionEnum.InList.name(), new IntegerInStrategy(),
            TypeNames.INTEGER + DprRuleConditionEnum.NotIn.name(), new IntegerNotInStrategy()
    );

    private RuleStrategyManager() {
    }

    /**
     * 根据规则生成实体字段的条件
     *
     * @param entityPath 实体
     * @param rule       规则，字段须为实体的字段
     * @return 条件
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Predicate getPathAutomatically(PathBuilder<?> entityPath, SysDprRoleApiDataRuleListQueryDTO rule) {
        String fieldName = rule.getDprRuleField();
        Field field = ReflectUtil.getField(entityPath.getType(), fieldName);
        Assert.notNull(field, () -> entityPath.getType().getName() + "中不存在字段" + fieldName);
        Class<?> type = field.getType().isPrimitive() ? Convert.wrap(field.getType()) : field.getType();
        DprRuleConditionEnum condition = DprRuleConditionEnum.valueOf(rule.getDprRuleCondition());
        String ruleValue = rule.getDprRuleValue();

        RuleStrategy strategy = STRATEGIES.get(type.getSimpleName() + condition.name());
        if (strategy != null) {
            return strategy.applyRule(entityPath, fieldName, ruleValue);
        }

        List<Object> values = Arrays.stream(ruleValue.split(",")).map(t -> Convert.convert(type, t.trim())).collect(Collectors.toList());
        if (String.class == type) {
            StringPath path = entityPath.getString(fieldName);
            switch (condition) {
                case Contain:
                    return path.contains(ruleValue);
                case StartWith:
                    return path.startsWith(ruleValue);
                case EndWith:
                    return path.endsWith(ruleValue);
                default:
                    break;
            }
        }
        if (Comparable.class.isAssignableFrom(type)) {
            ComparablePath path = entityPath.getComparable(fieldName, (Class) type);
            Comparable first = (Comparable) values.get(0);
            switch (condition) {
                case Equal:
                    return path.eq(first);
                case NotEqual:
                    return path.ne(first);
                case InList:
                    return path.in(values);
                case NotIn:
                    return path.notIn(values);
                case GreaterThan:
                    return path.gt(first);
                case GreaterEqual:
                    return path.goe(first);
                case LessThan:
                    return path.lt(first);
                case LessEqual:
                    return path.loe(first);
                case Between:
                    return path.between(first, (Comparable) values.get(1));
                case NotBetween:
                    return path.notBetween(first, (Comparable) values.get(1));
                default:
                    break;
            }
        } else {
            SimplePath path = entityPath.getSimple(fieldName, type);
            switch (condition) {
                case Equal:
                    return path.eq(values.get(0));
                case NotEqual:
                    return path.ne(values.get(0));
                case InList:
                    return path.in(values);
                case NotIn:
                    return path.notIn(values);
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("字段" + fieldName + "（" + type.getSimpleName() + "）不支持条件：" + condition);
    }
}
