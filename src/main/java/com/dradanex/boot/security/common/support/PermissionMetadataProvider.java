package com.dradanex.boot.security.common.support;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.provider.dto.SysApiPermissionMetadataDTO;

import java.util.List;
import java.util.Set;

/**
 * 接口权限元数据提供者
 */
public interface PermissionMetadataProvider {

    List<SysApiPermissionMetadataDTO> queryPermissionMetadata(GeneralUserDetails currentUser, Set<String> appCodes);
}
