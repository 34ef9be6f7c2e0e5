package com.dradanex.boot.datasecurity.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReflectUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.common.annotation.DprValid;
import com.dradanex.boot.common.param.IdCodeNameParam;
import com.dradanex.boot.datasecurity.common.extension.DataSecurityCustomizer;
import com.dradanex.boot.datasecurity.common.extension.FieldPermissionExtension;
import com.dradanex.boot.datasecurity.config.DataSecurityProperties;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.boot.datasecurity.jpa.strategy.RuleStrategyManager;
import com.dradanex.boot.util.ArrayUtil;
import com.dradanex.boot.util.BeanWrapperUtil;
import com.dradanex.boot.util.BusinessObjectUtil;
import com.dradanex.boot.util.ObjUtil;
import com.dradanex.boot.util.StrUtil;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.jpa.JPAExpressions;
import com.querydsl.jpa.JPQLQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 数据安全工具类
 */
public class DataSecurityUtil {

    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(DataSecurityUtil.class);
    private static RoleDataPermissionRuleService roleDataPermissionRuleService;
    private static DataSecurityCustomizer dataSecurityCustomizer;
    private static DataSecurityProperties dataSecurityProperties;
    private static List<FieldPermissionExtension> fieldPermissionExtensions;

    /**
     * querydsl 实体缓存
     */
    private static final Map<String, EntityPathBase<?>> entityPathBaseMap = new ConcurrentHashMap<>(512);

    /**
     * 用户业务
     */
    private static final InheritableThreadLocal<BusinessContext> BUSINESS_CONTEXT = new InheritableThreadLocal<>();

    private DataSecurityUtil() {

    }

    /**
     * 生成匹配实体的jpa数据权限条件
     *
     * @param entityClass 数据实体类
     * @return QueryDSL Predicate，为null表示不过滤
     */
    public static Predicate predicateForJPA(@NotNull Class<?> entityClass) {
        return predicateForJPA(entityClass, null);
    }

    /**
     * 生成匹配实体的jpa数据权限条件
     *
     * @param entityClass   数据实体类
     * @param alias         实体别名
     * @param ruleFieldName 字段名称
     * @return QueryDSL Predicate，为null表示不过滤
     */
    public static Predicate predicateForJPA(@NotNull Class<?> entityClass, String alias, String... ruleFieldName) {

        if (isAllPermissionUser()) {
            return new BooleanBuilder(null);
        }

        Assert.notNull(entityClass, "实体类为空");

        // 实体变量命名
        if (CharSequenceUtil.isBlank(alias)) {
            String entityName = entityClass.getSimpleName();
            alias = entityName.substring(0, 1).toLowerCase() + entityName.substring(1);
        }

        try {
            SysDprRoleApiRowColumnRuleDTO userRoleDpr = queryDataPermission();
            return getAuthJpaPredicate(userRoleDpr, entityClass, alias, ruleFieldName);
        } catch (Exception e) {
            logger.error("数据权限条件生成异常：{}", entityClass.getName(), e);
            return defaultPredicate();
        }
    }

    /**
     * 清除实体对象中属于当前用户不可读的字段
     *
     * @param data 可能是数组、列表、实体bean、集合等
     */
    public static void eraseByFieldPermission(Object data) {

        if (isAllPermissionUser()) {
            return;
        }

        if (ObjUtil.isEmpty(data)) {
            return;
        }

        Set<String> fieldNames = getUnreadableFields();
        if (fieldNames.isEmpty()) {
            return;
        }

        final long start = System.currentTimeMillis();
        ObjUtil.unwrap(data, d -> {
            Set<String> eraseFieldNames = new HashSet<>(fieldNames);
            eraseFieldNames.addAll(getUnreadableFieldsByExtension(d, Collections.unmodifiableSet(fieldNames)));
            eraseObjectValue(d, eraseFieldNames, getDataSecurityProperties().getFieldPermission().getPlaceholder());

            // 明细数据处理
            List<BeanWrapperUtil.CustomField> detailFields = BeanWrapperUtil.getFieldsByAnnotation(d, DprValid.class);
            if (!detailFields.isEmpty()) {
                String[] detailFieldNames = detailFields.stream()
                        .map(BeanWrapperUtil.CustomField::getName)
                        .toArray(String[]::new);
                Map<String, Object> detailValueMap = BeanWrapperUtil.getFieldValue(d, detailFieldNames);
                for (Object detailValue : detailValueMap.values()) {
                    eraseByFieldPermission(detailValue);
                }
            }
        });

        if (logger.isErrorEnabled()) {
            logger.debug("erase cost {}ms  by field permission", System.currentTimeMillis() - start);
        }
    }

    /**
     * 在指定业务对象及业务操作的上下文中执行，数据权限按该业务匹配
     *
     * @param businessObjectCode    业务对象代码
     * @param businessOperationCode 业务对象操作代码
     * @param executor              操作实体
     * @param <T>                   操作实体返回类型
     * @return 返回操作实体结果
     */
    public static <T> T executeByTargetBusiness(String businessObjectCode, String businessOperationCode, @NotNull Supplier<T> executor) {
        if (isAllPermissionUser()) {
            return executor.get();
        }

        BusinessContext parentContext = BUSINESS_CONTEXT.get();
        BUSINESS_CONTEXT.set(new BusinessContext(businessObjectCode, businessOperationCode));
        try {
            return executor.get();
        } finally {
            if (parentContext == null) {
                BUSINESS_CONTEXT.remove();
            } else {
                BUSINESS_CONTEXT.set(parentContext);
            }
        }
    }

    /**
     * 获取当前用户的数据权限
     *
     * @return 返回所有数据权限
     */
    public static SysDprRoleApiRowColumnRuleDTO getDataPermission() {

        if (isAllPermissionUser()) {
            return null;
        }

        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser == null) {
            return null;
        }

        return queryDataPermission();
    }

    /**
     * 获取当前用户的原始数据权限
     *
     * @return 返回所有数据权限
     */
    public static SysDprRoleApiRowColumnRuleDTO getAllDataPermission() {

        if (isAllPermissionUser()) {
            return null;
        }

        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser == null) {
            return null;
        }

        return getRoleDataPermissionRuleService().getOriginalDataPermission();
    }

    /**
     * 获取当前用户字段权限
     *
     * @return 字段权限
     */
    public static List<SysDpcRoleApiFieldsDTO> getFieldPermission() {
        if (isAllPermissionUser()) {
            return Collections.emptyList();
        }

        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser == null) {
            return Collections.emptyList();
        }

        DataSecurityProperties prop = getDataSecurityProperties();
        if (Boolean.FALSE.equals(prop.getEnabled()) || Boolean.FALSE.equals(prop.getFieldPermission().getEnabled())) {
            logger.info("[DataFieldSecurity]disabled");
            return Collections.emptyList();
        }

        SysDprRoleApiRowColumnRuleDTO dataPermission = queryDataPermission();
        if (dataPermission == null || CollUtil.isEmpty(dataPermission.getSysDpcRoleApiFieldsDTOList())) {
            logger.info("[DataFieldSecurity]no matched rules");
            return Collections.emptyList();
        }

        /*
         * 同一字段存在多个权限时，按配置选择可读优先或不可读优先
         */
        boolean conflictShow = Boolean.TRUE.equals(getDataSecurityProperties().getConflictShow());
        return new ArrayList<>(dataPermission.getSysDpcRoleApiFieldsDTOList().stream()
                .collect(Collectors.toMap(
                        t -> normalizeFieldName(t.getFieldName()),
                        t -> {
                            t.setFieldName(normalizeFieldName(t.getFieldName()));
                            return t;
                        },
                        (t1, t2) -> {
                            if (conflictShow) {
                                // 可读优先
                                if (Boolean.TRUE.equals(t1.getReadable())) {
                                    if (Boolean.TRUE.equals(t2.getReadable())) {
                                        return Boolean.TRUE.equals(t1.getWriteable()) ? t1 : t2; // 可写情况下以t1为主：无所谓
                                    }
                                    return t1;
                                } else {
                                    return Boolean.TRUE.equals(t2.getReadable()) ? t2 : t1;
                                }
                            } else {
                                // 不可读优先
                                if (Boolean.FALSE.equals(t1.getReadable())) {
                                    if (Boolean.FALSE.equals(t2.getReadable())) {
                                        return Boolean.FALSE.equals(t1.getWriteable()) ? t1 : t2; // 不可写情况下以t1为主：无所谓
                                    }
                                    return t1;
                                } else {
                                    return Boolean.FALSE.equals(t2.getReadable()) ? t2 : t1;
                                }
                            }
                        }))
                .values());
    }

    /**
     * 是否管理员账户，即是否拥有所有数据权限 <br>
     * 包括：系统管理员（默认拥有所有租户所有权限）和租户管理员角色（在指定租户中默认所有数据权限）
     *
     * @return 数据权限标识，true表示不限制数据权限
     */
    public static boolean isAllPermissionUser() {

        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null) {
            return true;
        }

        // 超级管理员
        if (user.isSystemAdmin() || user.isTenantAdmin()) {
            return true;
        }

        // doc中标明不需要权限
        HttpServletRequest request = HttpServletUtil.currentRequest();
        BusinessObjectOperation businessOperation = request == null ? null : (BusinessObjectOperation) request.getAttribute("cloudt-businessObject-operation");
        if (businessOperation != null && !businessOperation.dataPermissionEnabled()) {
            return true;
        }

        if (CollUtil.isEmpty(user.getUser().getRoles())) {
            return false;
        }

        // 指定角色
        String allPermissionCode = getDataSecurityProperties().getAllPermissionRole();
        if (StrUtil.isNotBlank(allPermissionCode)) {
            for (IdCodeNameParam role : user.getUser().getRoles()) {
                if (allPermissionCode.equals(role.getCode())) {
                    return true;
                }
            }
        }

        // 自定义角色
        DataSecurityCustomizer customizer = getDataSecurityCustomizer();
        if (customizer != null) {
            Set<String> allPermissionCodes = customizer.getRoleCodesOfAllPermission();
            if (!allPermissionCodes.isEmpty()) {
                for (IdCodeNameParam role : user.getUser().getRoles()) {
                    if (allPermissionCodes.contains(role.getCode())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static DprRuleRelationEnum getRelation(List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        DprRuleRelationEnum relation = null;
        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            if (!Boolean.TRUE.equals(rule.getRuleGroup())) {
                relation = DprRuleRelationEnum.valueOf(rule.getDprRuleRelation());
                break;
            }
        }
        if (relation == null) {
            relation = DprRuleRelationEnum.DPR_RULE_RELATION_AND;
        }
        return relation;
    }

    /**
     * 规约化字段名 <br>
     * 接收的字段名可能为 car.owner.name <br>
     *
     * @param fieldName 字段名
     * @return 返回规约化后的字段名
     */
    public static String normalizeFieldName(String fieldName) {
        if (StrUtil.isBlank(fieldName)) {
            return fieldName;
        }
        int index = fieldName.lastIndexOf(".");
        return index < 0 ? fieldName : fieldName.substring(index + 1);
    }

    private static Predicate defaultPredicate() {

        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user == null) {
            return new BooleanBuilder(null);
        }

        DataSecurityProperties props = getDataSecurityProperties();
        if (Boolean.FALSE.equals(props.getEnabled())) {
            logger.info("[DataSecurity]disabled");
            return new BooleanBuilder(null);
        }

        if (Boolean.TRUE.equals(props.getDefaultAllow())) {
            logger.info("[DataSecurity] default allow");
            return new BooleanBuilder(null);
        } else {
            logger.info("[DataSecurity] no permission");
            return Expressions.asNumber(1).ne(1);
        }
    }

    private static SysDprRoleApiRowColumnRuleDTO queryDataPermission() {
        String businessObjectCode = null, businessOperationCode = null;
        BusinessContext businessContext = BUSINESS_CONTEXT.get();
        if (businessContext != null) {
            businessObjectCode = businessContext.businessObjectCode;
            businessOperationCode = businessContext.businessOperationCode;

        } else {
            HttpServletRequest request = HttpServletUtil.currentRequest();
            businessObjectCode = BusinessObjectUtil.obtainBusinessObjectCode(request);
            businessOperationCode = BusinessObjectUtil.obtainBusinessOperationCode(request);
        }

        RoleDataPermissionRuleService service = getRoleDataPermissionRuleService();
        if (!StringUtils.hasText(businessObjectCode) && !StringUtils.hasText(businessOperationCode)) {
            return service.getMatchedDataPermission();
        }

        SysDprRoleApiRowColumnRuleDTO dataPermission = service.getOriginalDataPermission();
        if (dataPermission == null) {
            return null;
        }

        return service.matchDataPermission(dataPermission, businessObjectCode, businessOperationCode);
    }

    /**
     * 将对象的字段清空
     *
     * @param data            实体类对象
     * @param eraseFieldNames 清空字段名
     * @param placeholder     清空占位，仅对字符串类型起作用，默认null
     */
    private static void eraseObjectValue(@NotNull Object data, @NotEmpty Set<String> eraseFieldNames, String placeholder) {

        ConfigurablePropertyAccessor propertyAccessor = PropertyAccessorFactory.forDirectFieldAccess(data);
        Class<?> fieldType = null;
        Object value = null;
        for (String fieldName : eraseFieldNames) {
            if (CharSequenceUtil.isBlank(fieldName)) {
                continue;
            }
            try {
                fieldType = propertyAccessor.getPropertyType(fieldName);
                if (fieldType == null) {
                    logger.warn("{}.{}不存在，将忽略", data.getClass().getName(), fieldName);
                    continue;
                }
                value = eraseValue(fieldType, placeholder);
                propertyAccessor.setPropertyValue(fieldName, value);
            } catch (BeansException e) {
                logger.warn("数据权限清洗{}.{}失败：", data.getClass().getName(), fieldName, e);
            }
        }
    }

    private static Set<String> getUnreadableFieldsByExtension(Object bean, Set<String> fieldNames) {
        Set<String> result = new HashSet<>();
        Set<String> tempFieldNames = null;
        for (FieldPermissionExtension extension : getFieldPermissionExtensions()) {
            try {
                tempFieldNames = extension.getUnreadableFields(bean, fieldNames);
            } catch (Exception e) {
                logger.error("{}获取不可读字段出现异常：", extension.getClass().getName(), e);
                // ignore
                continue;
            }
            if (CollUtil.isNotEmpty(tempFieldNames)) {
                result.addAll(tempFieldNames);
            }
        }
        return result;
    }

    private static Set<String> getUnreadableFields() {
        List<SysDpcRoleApiFieldsDTO> fields = getFieldPermission();
        if (fields.isEmpty()) {
            return Collections.emptySet();
        }

        return fields.stream()
                .filter(t -> Boolean.FALSE.equals(t.getReadable()))
                .map(t -> normalizeFieldName(t.getFieldName()))
                .collect(Collectors.toSet());
    }

    private static Object eraseValue(@NotNull Class<?> type, String placeholder) {
        if (String.class.isAssignableFrom(type)) {
            return CharSequenceUtil.blankToDefault(placeholder, null);
        }

        if (!type.isPrimitive()) {
            return null;
        }

        if (type.equals(byte.class)) {
            return 0;
        }
        if (type.equals(short.class)) {
            return 0;
        }
        if (type.equals(int.class)) {
            return 0;
        }
        if (type.equals(long.class)) {
            return 0;
        }
        if (type.equals(float.class)) {
            return 0;
        }
        if (type.equals(double.class)) {
            return 0;
        }
        if (type.equals(char.class)) {
            return 0;   // 即ascii码 0
        }
        if (type.equals(boolean.class)) {
            return false;
        }

        return null;
    }

    private static Predicate getAuthJpaPredicate(SysDprRoleApiRowColumnRuleDTO userRoleDpr, Class<?> entityClass,
                                                 String alias, String[] ruleFieldName) {
        List<SysDprRoleApiDataRuleListQueryDTO> ruleList = userRoleDpr == null ? Collections.emptyList() : userRoleDpr.getSysDprRoleApiDataRuleListQueryDTO();
        if (ruleList.isEmpty()) {
            logger.info("[DataSecurity]no rules");
            return defaultPredicate();
        }
        if (ArrayUtil.isNotEmpty(ruleFieldName)) {
            List<String> ruleFieldNameList = Arrays.asList(ruleFieldName);
            ruleList = ruleList.stream().filter(dpr -> CharSequenceUtil.isNotBlank(dpr.getDprRuleField()) && ruleFieldNameList.contains(dpr.getDprRuleField()))
                    .toList();
        }
        if (ruleList.isEmpty()) {
            logger.info("[DataSecurity]no rules for special field");
            return defaultPredicate();
        }

        PathBuilder<?> entityPath = new PathBuilder<>(entityClass, alias);

        Map<String, List<SysDprRoleApiDataRuleListQueryDTO>> groupMap = ruleList.stream()
                .collect(Collectors.groupingBy(BaseDataSecurityRuleDTO::getRoleCode));
        List<Predicate> groupPredicates = new ArrayList<>();
        Predicate predicate = null;
        for (Map.Entry<String, List<SysDprRoleApiDataRuleListQueryDTO>> entry : groupMap.entrySet()) {
            DprRuleRelationEnum relation = getRelation(entry.getValue());
            predicate = buildPredicate(entry.getValue(), relation, entityPath);
            if (predicate != null) {
                groupPredicates.add(predicate);
            }
        }
        return ExpressionUtils.anyOf(groupPredicates);
    }

    public static Predicate buildPredicate(List<SysDprRoleApiDataRuleListQueryDTO> ruleList, DprRuleRelationEnum relation,
                                           PathBuilder<?> entityPathBuilder) {
        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }
        SubEntityInfo subEntityInfo = tryObtainSubEntityInfo(ruleList);
        PathBuilder<?> masEntityPathBuilder = entityPathBuilder;
        if (subEntityInfo != null && subEntityInfo.hasSub && !entityPathBuilder.getType().getName().equals(subEntityInfo.entityClassName)) {
            EntityPathBase<?> subQDO = entityPathBaseMap.computeIfAbsent(subEntityInfo.entityClassName, (t) -> {
                Class<?> entityClass = null;
                try {
                    entityClass = Class.forName(t);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                return new EntityPathBase<>(entityClass, "child");
            });
            entityPathBuilder = new PathBuilder<>(subQDO.getType(), subQDO.getMetadata());
        }
        List<Predicate> predicateList = new ArrayList<>(ruleList.size());
        Predicate predicate = null;
        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            // 规则组
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                predicate = buildPredicate(rule.getGroupRules(),
                        DprRuleRelationEnum.valueOf(rule.getDprRuleRelation()), entityPathBuilder);
                if (predicate != null) {
                    predicateList.add(predicate);
                }
                continue;
            }

            // 不限制
            if ("DPR_SYS_INTERNALLY_ALL".equals(rule.getDprRuleValue())) {
                predicateList.add(!DprRuleConditionEnum.Equal.name().equals(rule.getDprRuleCondition())
                        && !DprRuleConditionEnum.InList.name().equals(rule.getDprRuleCondition()) ?
                        Expressions.booleanTemplate("1<>1") : Expressions.booleanTemplate("1=1")
                );
                continue;
            }

            // 单个规则
            boolean isSubField = !entityPathBuilder.getType().getName().equals(rule.getEntityClassName());
            PathBuilder<?> tempPathBuilder = entityPathBuilder;
            if (isSubField) {
                EntityPathBase<?> tempQDO = entityPathBaseMap.computeIfAbsent(rule.getEntityClassName(), (t) -> {
                    Class<?> entityClass = null;
                    try {
                        entityClass = Class.forName(t);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    return new EntityPathBase<>(entityClass, "child");
                });
                tempPathBuilder = new PathBuilder<>(tempQDO.getType(), tempQDO.getMetadata());
            }
            //是否表字段
            Field field = ReflectUtil.getField(tempPathBuilder.getType(), rule.getDprRuleField());
            if(field == null) {
                logger.warn("不是表中字段，权限忽略：{}, {}", tempPathBuilder.getType().getName(), rule.getDprRuleField());
                continue;
            }
            // 判断类型
            predicate = RuleStrategyManager.getPathAutomatically(tempPathBuilder, rule);
            if (isSubField) {
                predicate = buildSubPredicate(entityPathBuilder, SubEntityInfo.fromBy(rule), predicate);
            }
            predicateList.add(predicate);
        }

        predicate = relation == DprRuleRelationEnum.DPR_RULE_RELATION_OR ?
                ExpressionUtils.anyOf(predicateList) : ExpressionUtils.allOf(predicateList);
        if (subEntityInfo != null && subEntityInfo.hasSub) {
            predicate = buildSubPredicate(masEntityPathBuilder, subEntityInfo, predicate);
        }
        return predicate;
    }

    /**
     * querydsl 子数据规约
     *
     * @param masEntityPathBuilder 主实体
     * @param subEntityInfo        子实体信息
     * @param subPredicate         子实体查询条件
     * @return 返回 大 -> 小的验证查询
     */
    private static Predicate buildSubPredicate(PathBuilder<?> masEntityPathBuilder, SubEntityInfo subEntityInfo, Predicate subPredicate) {
        EntityPathBase<?> subQDO = entityPathBaseMap.computeIfAbsent(subEntityInfo.entityClassName, (t) -> {
            Class<?> entityClass;
            try {
                entityClass = Class.forName(t);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            return new EntityPathBase<>(entityClass, "child");
        });
        PathBuilder<?> subEntityPathBuilder = new PathBuilder<>(subQDO.getType(), subQDO.getMetadata());

        JPQLQuery subQuery = JPAExpressions.select(subEntityPathBuilder.get(subEntityInfo.relatedMasField))
                .from(subQDO)
                .where(subPredicate);
        return masEntityPathBuilder.get(subEntityInfo.masField).in(subQuery);
    }

    private static SubEntityInfo tryObtainSubEntityInfo(List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }

        SubEntityInfo entityInfo = null;
        for (SysDprRoleApiDataRuleListQueryDTO ruleDTO : ruleList) {
            if (Boolean.TRUE.equals(ruleDTO.getRuleGroup())) {
                SubEntityInfo tempEntityInfo = tryObtainSubEntityInfo(ruleDTO.getGroupRules());
                if (tempEntityInfo != null && tempEntityInfo.hasSub) {
                    if (entityInfo == null) {
                        entityInfo = tempEntityInfo;
                    } else if (!entityInfo.entityClassName.equals(tempEntityInfo.entityClassName)) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                if (StrUtil.isBlank(ruleDTO.getEntityClassName())) {
                    logger.error("规则的实体类名称为空");
                    return null;
                }
                if (entityInfo == null) {
                    entityInfo = SubEntityInfo.fromBy(ruleDTO);
                } else if (!entityInfo.entityClassName.equals(ruleDTO.getEntityClassName())) {
                    return null;
                }
            }
        }

        return entityInfo;
    }

    private static RoleDataPermissionRuleService getRoleDataPermissionRuleService() {
        if (roleDataPermissionRuleService == null) {
            roleDataPermissionRuleService = SpringContextHolder.getBean(RoleDataPermissionRuleService.class);
        }
        return roleDataPermissionRuleService;
    }

    public static DataSecurityCustomizer getDataSecurityCustomizer() {
        if (dataSecurityCustomizer == null) {
            dataSecurityCustomizer = SpringContextHolder.getBean(DataSecurityCustomizer.class);
        }
        return dataSecurityCustomizer;
    }

    private static DataSecurityProperties getDataSecurityProperties() {
        if (dataSecurityProperties == null) {
            dataSecurityProperties = SpringContextHolder.getBean(DataSecurityProperties.class);
        }
        return dataSecurityProperties;
    }

    private static List<FieldPermissionExtension> getFieldPermissionExtensions() {
        if (fieldPermissionExtensions == null) {
            fieldPermissionExtensions = SpringContextHolder.getObjectProvider(FieldPermissionExtension.class).stream().collect(Collectors.toList());
        }
        return fieldPermissionExtensions;
    }

    private static class BusinessContext {
        private final String businessObjectCode;
        private final String businessOperationCode;

        public BusinessContext(String businessObjectCode, String businessOperationCode) {
            this.businessObjectCode = businessObjectCode;
            this.businessOperationCode = businessOperationCode;
        }
    }

    private static class SubEntityInfo {
        private boolean hasSub;
        private String entityClassName;
        private String relatedMasField;
        private String masField;

        static SubEntityInfo fromBy(SysDprRoleApiDataRuleListQueryDTO ruleDTO) {
            SubEntityInfo info = new SubEntityInfo();
            info.hasSub = StrUtil.isAllNotBlank(ruleDTO.getRelatedMasField(), ruleDTO.getMasField());
            info.entityClassName = ruleDTO.getEntityClassName();
            info.relatedMasField = ruleDTO.getRelatedMasField();
            info.masField = ruleDTO.getMasField();
            return info;
        }
    }
}
