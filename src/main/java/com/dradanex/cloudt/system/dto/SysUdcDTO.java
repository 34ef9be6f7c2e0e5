package com.dradanex.cloudt.system.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class SysUdcDTO implements Serializable {

    private static final long serialVersionUID = -9217431364120643981L;

    /**
     * 应用编码
     */
    private String appCode;

    /**
     * 代码编码
     */
    private String udcCode;

    /**
     * 代码名称
     */
    private String udcName;

    /**
     * 代码描述
     */
    private String udcDescribe;

    /**
     * 父编码
     */
    private String parentUdcCode;

    /**
     * 代码值对象列表
     */
    private List<UdcValue> valueList;

    @Data
    public static class UdcValue implements Serializable {

        private static final long serialVersionUID = 1383473803571219626L;

        /**
         * 代码值编码
         */
        private String udcValueCode;

        /**
         * 代码值名称
         */
        private String udcValueName;

        /**
         * 排序
         */
        private Integer udcOrder;

        /**
         * 代码值描述
         */
        private String udcValueDescribe;

        /**
         * 启用状态
         */
        private Boolean enabled;

        /**
         * 父编码
         */
        private String parentUdcValueCode;
    }
}
