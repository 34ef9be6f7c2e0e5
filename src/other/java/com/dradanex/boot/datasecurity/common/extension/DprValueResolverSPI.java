package com.dradanex.boot.datasecurity.common.extension;

import com.dradanex.boot.datasecurity.dpr.content.DprRuleFieldTypeEnum;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface DprValueResolverSPI {
    @NotEmpty
    DprValueType[] valueTypes();

    DprRuleValue resolve(@NotNull DprValueType valueType, @NotNull GeneralUserDetails userDetails,
                         @NotNull SysDprRoleApiDataRuleListQueryDTO rowColumnRuleDTO);

    class DprRuleValue {
        @NotNull
        private DprValueType valueType;
        @NotNull
        private DprRuleFieldTypeEnum fieldType;
        private Object value;

        public DprRuleValue() {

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
