/*
 * Carries one UDC definition, namely its app, code, name, description and parent code, plus its
 * values as nested UdcValue entries; @Data gives both classes accessors and field-wise equals and
 * hashCode.
 */
package com.dradanex.cloudt.system.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class SysUdcDTO implements Serializable {
    private static final long serialVersionUID = -9217431364120643981L;

    private String appCode;

    private String udcCode;

    private String udcName;

    private String udcDescribe;

    private String parentUdcCode;

    private List<UdcValue> valueList;

    /**
     * Static nested, so a UdcValue needs no enclosing SysUdcDTO; it is Serializable itself because
     * the outer list holding it must be.
     */
    @Data
    public static class UdcValue implements Serializable {
        private static final long serialVersionUID = 1383473803571219626L;

        private String udcValueCode;

        private String udcValueName;

        private Integer udcOrder;

        private String udcValueDescribe;

        private Boolean enabled;

        private String parentUdcValueCode;
    }
}
