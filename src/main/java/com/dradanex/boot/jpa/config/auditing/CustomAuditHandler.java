/*
 * Fills audit data on entities before they are saved. On creation it first stamps every property
 * marked with PartitionField with today's date, formatted to the annotation's granularity, and
 * then hands off to CustomAuditUtil.markCreated. On modification of a BaseModel that has an id, it
 * loads the stored row through an EntityManager and copies the creator, create user id and create
 * time back onto the incoming object before calling CustomAuditUtil.markModified. The creation
 * fields therefore come from the database rather than from what the caller sent.
 */
package com.dradanex.boot.jpa.config.auditing;

import cn.hutool.core.util.ReflectUtil;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.audit.CustomAuditUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.jpa.common.PartitionField;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.util.BeanWrapperUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.annotation.Nonnull;
import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.springframework.data.auditing.AuditingHandler;
import org.springframework.data.mapping.PersistentEntity;
import org.springframework.data.mapping.PersistentProperty;
import org.springframework.data.mapping.context.MappingContext;
import org.springframework.data.mapping.context.PersistentEntities;

/**
 * 自定义审计处理类
 */
public class CustomAuditHandler extends AuditingHandler {
    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(CustomAuditHandler.class);

    /**
     * Filled on first need by getEntityManager rather than injected; it stays null until an update
     * of an entity with an id occurs.
     */
    private EntityManager entityManager;

    public CustomAuditHandler(MappingContext<? extends PersistentEntity<?, ?>, ? extends PersistentProperty<?>> mappingContext) {
        super(mappingContext);
    }

    public CustomAuditHandler(PersistentEntities entities) {
        super(entities);
    }

    /**
     * set createdDate createdBy lastModifiedDate lastModifiedBy
     *
     * @param source 待处理实体类
     * @return  待处理实体类
     * @see AuditingEntityListener#applyCreateAudit(Object)
     */
    @Nonnull
    public <T> T markCreated(@Nonnull T source) {
        // 分区字段处理
        partitionFieldHandler(source);
        // Partition values are written before delegating, so they are already in place when
        // CustomAuditUtil sets the audit fields.
        return CustomAuditUtil.markCreated(source);
    }

    /**
     * set lastModifiedDate lastModifiedBy
     *
     * @param source 待处理实体类
     * @return 待处理实体类
     * @see AuditingEntityListener#applyUpdateAudit(Object)
     */
    @Nonnull
    public <T> T markModified(@Nonnull T source) {
        if (source instanceof BaseModel) {
            var entity = (BaseModel) source;
            var id = entity.getId();
            // With a null id there is no stored row to read, so the creation fields are left
            // exactly as the caller set them.
            if (id != null) {
                // 查询数据库中原始数据，补全创建时间，创建人信息
                BaseModel existsData = (BaseModel) getEntityManager().find(source.getClass(), id);

                // If find returns null because the row is absent, the entity keeps its own
                // creation values.
                if (existsData != null) {
                    entity.setCreator(existsData.getCreator());
                    entity.setCreateUserId(existsData.getCreateUserId());
                    entity.setCreateTime(existsData.getCreateTime());
                }
            }
        }
        return CustomAuditUtil.markModified(source);
    }

    /**
     * 获取 EntityManager，首次使用时从容器中获取
     *
     * @return EntityManager
     */
    private EntityManager getEntityManager() {
        if (entityManager == null) {
            entityManager = SpringContextHolder.getBean(EntityManager.class);
        }
        return entityManager;
    }

    /**
     * 分区字段处理
     *
     * @param source 待处理实体类
     * @param <T>  实体类类型
     */
    private static <T> void partitionFieldHandler(T source) {
        // Collects the bean properties whose field carries PartitionField; an entity with none
        // returns untouched.
        var fields = BeanWrapperUtil.getFieldsByAnnotation(source, PartitionField.class, true);
        if (fields.isEmpty()) {
            return;
        }
        // The date is read once, so all partition fields of one entity get the same day even if
        // the loop runs across midnight.
        LocalDate currentDate = LocalDate.now();

        for (var field : fields) {
            PartitionField anno = field.getAnnotation(PartitionField.class);
            // A descriptor without the annotation is skipped rather than written with an empty
            // value.
            if (anno == null) {
                continue;
            }

            var partitionType = anno.value();
            // A partition type matched by no case writes this empty string. For the seventh of
            // March, YEAR_MONTH gives the year digits followed by 03, and YEAR_MONTH_DAY gives
            // them followed by 0307.
            String partitionValue = "";
            switch (partitionType) {
                case YEAR:
                    partitionValue = currentDate.getYear() + "";
                    break;
                case YEAR_MONTH:
                    partitionValue = currentDate.format(DateTimeFormatter.ofPattern("yyyyMM"));
                    break;
                case YEAR_MONTH_DAY:
                    partitionValue = currentDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                    break;
            }
            try {
                ReflectUtil.invoke(source, field.getWriteMethod(), partitionValue);
            } catch (Exception e) {
                // Any exception from the setter call is rethrown with the property name and the
                // value that was attempted.
                throw new BusinessException("分区字段处理异常：" + field.getName() + "," + partitionValue, e);
            }
        }
    }
}
