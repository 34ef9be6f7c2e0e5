package com.dradanex.boot.customizer;

/**
 * 审计处理扩展器
 * <p>
 * 在审计注解触发时进行扩展
 */
public interface AuditCustomizer {

    /**
     * 创建时触发扩展处理
     *
     * @param auditMetaData 审计实体对象
     */
    void onCreate(Object auditMetaData);

    /**
     * 更新
     *
     * @param auditMetaData 审计实体对象
     */
    void onUpdate(Object auditMetaData);
}
