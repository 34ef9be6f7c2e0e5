/*
 * Defines a plug-in point that turns a data-permission rule value type into a concrete value for
 * the current user. An implementation declares the value types it handles through valueTypes. For
 * each of those types, resolve receives the type, the logged-in user and the role's rule
 * configuration. It returns a DprRuleValue that bundles the type, an optional field type and the
 * value.
 */
package com.dradanex.boot.datasecurity.common.extension;

import com.dradanex.boot.datasecurity.dpr.content.DprRuleFieldTypeEnum;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * DPR值类型取值接口定义
 **/
public interface DprValueResolverSPI {
    /**
     * DPR值类型
     */
    @NotEmpty
    DprValueType[] valueTypes();

    /**
     * @param valueType 值类型
     * @param userDetails 当前登录人信息
     * @param ruleQueryDTO 角色值类型配置信息
     * @return 返回DprRuleValue
     * @see DprRuleValue
     */
    DprRuleValue resolve(@NotNull DprValueType valueType, @NotNull GeneralUserDetails userDetails, @NotNull SysDprRoleApiDataRuleListQueryDTO ruleQueryDTO);

    /**
     * Result holder returned by resolve; only valueType carries a non-null constraint, so
     * fieldType and value may be left unset.
     */
    class DprRuleValue {
        @NotNull
        private DprValueType valueType;
        private DprRuleFieldTypeEnum fieldType;
        /**
         * Held as Object, so its runtime type depends on the resolver that built it and callers
         * must cast it themselves.
         */
        private Object value;

        public DprRuleValue() {
        }

        /**
         * Leaves fieldType null; use the three-argument constructor when the field type must be
         * recorded.
         */
        public DprRuleValue(DprValueType valueType, Object value) {
            this.valueType = valueType;
            this.value = value;
        }

        public DprRuleValue(DprValueType valueType, DprRuleFieldTypeEnum fieldType, Object value) {
            this.valueType = valueType;
            this.fieldType = fieldType;
            this.value = value;
        }

        public DprValueType getValueType() {
            return valueType;
        }

        public void setValueType(DprValueType valueType) {
            this.valueType = valueType;
        }

        public DprRuleFieldTypeEnum getFieldType() {
            return fieldType;
        }

        public void setFieldType(DprRuleFieldTypeEnum fieldType) {
            this.fieldType = fieldType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
