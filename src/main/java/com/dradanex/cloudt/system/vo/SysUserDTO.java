package com.dradanex.cloudt.system.vo;

import com.dradanex.boot.common.param.IdCodeNameParam;
import com.dradanex.cloudt.system.dto.SysOrgBasicDTO;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.dto.SysUserType;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

/**
 * 用户信息
 */
@Data
public class SysUserDTO implements Serializable {
    private static final long serialVersionUID = -2287476617283590432L;

    private Long id;

    private String username;

    private String password;

    private String mobile;

    private String email;

    private String lastName;

    private String prettyName;

    /**
     * 统一身份认证中心的用户ID
     */
    private Long casUserId;

    private Long tenantId;

    private Long tenantOrgId;

    private Long orgId;

    private Boolean enabled;

    private Boolean locked;

    /**
     * 是否需要重置密码
     */
    private Boolean needReset;

    /**
     * 密码过期时间
     */
    private LocalDateTime pwdExpiredTime;

    private List<IdCodeNameParam> roles;

    private Set<Long> roleIds;

    private Set<String> roleCodes;

    /**
     * 可登录的终端
     */
    private List<String> terminals;

    private List<SysOrgBasicDTO> orgList;

    private List<SysUserType> userTypeList;

    private String userType;

    private SysTenantDTO sysTenantVO;

    private List<SysTenantDTO> sysTenantDTOList;
}
