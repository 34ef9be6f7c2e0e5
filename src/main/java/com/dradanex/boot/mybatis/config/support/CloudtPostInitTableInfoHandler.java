/*
 * Adjusts the metadata of each MyBatis-Plus table field after table info is built, following
 * CloudtMybatisProperties. A property named deleteFlag becomes a logical-delete column with 1 for
 * deleted and 0 for not deleted. Properties in the configured insert or update fill lists get the
 * matching fill flag. Map-typed fields with no handler get the configured map type handler added
 * to their el mapping. All changes go into one map of TableFieldInfo field names to new values,
 * and BeanWrapperUtil writes that map onto the field in a single call.
 */
package com.dradanex.boot.mybatis.config.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.baomidou.mybatisplus.core.handlers.PostInitTableInfoHandler;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.toolkit.sql.SqlScriptUtils;
import com.dradanex.boot.mybatis.config.CloudtMybatisProperties;
import com.dradanex.boot.util.BeanWrapperUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.springframework.util.Assert;

/**
 * <p>
 * 自定义表后置处理器
 * 主要处理
 * 1. logicDelete 逻辑删除
 * 2. insertFill 自动填充插入字段
 * 3. updateFill 自动填充更新字段
 * 4. typeHandler 使用自定义类型处理器
 * </p>
 *
 */
public class CloudtPostInitTableInfoHandler implements PostInitTableInfoHandler {

    private final CloudtMybatisProperties cloudtMybatisProperties;
    /**
     * Caches each configured handler class name against its resolved class, so Class.forName and
     * the type check run only once per name for all fields that share it.
     */
    private final Map<String, Class<? extends TypeHandler<?>>> typeHandlerMap = new HashMap<>(8);

    public CloudtPostInitTableInfoHandler(CloudtMybatisProperties cloudtMybatisProperties) {
        this.cloudtMybatisProperties = cloudtMybatisProperties;
    }

    @Override
    public void postFieldInfo(TableFieldInfo fieldInfo, Configuration configuration) {
        // Keys must match TableFieldInfo's own field names, because BeanWrapperUtil writes the
        // values onto those fields by name.
        Map<String, Object> fieldValueMap = new HashMap<>(4);

        // 逻辑删除
        if (cloudtMybatisProperties.isEnabledAutoLogicDelete() && fieldInfo.getProperty().equals("deleteFlag")) {
            fieldValueMap.put("logicDelete", true);
            fieldValueMap.put("logicDeleteValue", 1);
            fieldValueMap.put("logicNotDeleteValue", 0);
        }

        // 自动填充插入字段和更新字段
        if (cloudtMybatisProperties.isEnabledAutoFill()) {
            // 自动填充插入字段
            if (cloudtMybatisProperties.getAutoInsertFillFields() != null
                && cloudtMybatisProperties.getAutoInsertFillFields().contains(fieldInfo.getProperty())) {
                fieldValueMap.put("withInsertFill", true);
            }

            // 自动填充更新字段
            if (cloudtMybatisProperties.getAutoUpdateFillFields() != null
                && cloudtMybatisProperties.getAutoUpdateFillFields().contains(fieldInfo.getProperty())) {
                fieldValueMap.put("withUpdateFill", true);
            }
        }

        // Map类型数据使用自定义类型处理器
        if (CharSequenceUtil.isNotBlank(cloudtMybatisProperties.getMapTypeHandler())) {
            // A field counts as having no handler only when its handler is null or
            // UnknownTypeHandler, so an explicitly declared handler is kept. isAssignableFrom also
            // matches declared types such as HashMap or LinkedHashMap.
            if ((fieldInfo.getTypeHandler() == null
                || (fieldInfo.getTypeHandler() != null
                && fieldInfo.getTypeHandler() == UnknownTypeHandler.class))
                && Map.class.isAssignableFrom(fieldInfo.getPropertyType())) {
                // If the class is missing, a RuntimeException is thrown; if it is not a
                // TypeHandler, Assert throws an IllegalArgumentException. Either way
                // computeIfAbsent stores nothing, so the next Map field tries again.
                Class<? extends TypeHandler<?>> typeHandlerClass = this.typeHandlerMap.computeIfAbsent(cloudtMybatisProperties.getMapTypeHandler(),
                    k -> {
                        Class<?> clazz = null;
                        try {
                            clazz = Class.forName(cloudtMybatisProperties.getMapTypeHandler());
                        } catch (ClassNotFoundException e) {
                            throw new RuntimeException("类" + cloudtMybatisProperties.getMapTypeHandler() + "不存在", e);
                        }
                        Assert.isTrue(TypeHandler.class.isAssignableFrom(clazz), "请配置正确的自定义类型处理器类！");
                        return (Class<? extends TypeHandler<?>>) clazz;
                    });
                // Appends the typeHandler mapping to the existing el text after a comma, so
                // generated placeholders for this property also name the handler.
                String el = fieldInfo.getEl() + "," + SqlScriptUtils.mappingTypeHandler(typeHandlerClass);
                fieldValueMap.put("typeHandler", typeHandlerClass);
                fieldValueMap.put("el", el);

            }
        }

        // Skips the reflective write when none of the rules matched this field.
        if (!fieldValueMap.isEmpty()) {
            BeanWrapperUtil.updateFieldValue(fieldInfo, fieldValueMap);
        }
    }

}
