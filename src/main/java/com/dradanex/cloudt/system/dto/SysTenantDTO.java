package com.dradanex.cloudt.system.dto;

import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.system.constant.TenantType;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
public class SysTenantDTO implements Serializable {

    private static final long serialVersionUID = -9133437108576656370L;

    private Long id;

    private String tenantCode;

    private String tenantName;

    private Long sysUserId;

    private TenantType type;

    private TenantIsolateStrategy isolationStrategy;

    private Boolean dbInitialized;

    private String tenantDomain;

    private String customDomain;

    private Long databaseSourceId;

    private String schemaName;

    private String industry;

    private String customer;

    private Set<String> appCodes;

    private String remark;
}
