package example.stubs.system;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.param.IdCodeNameParam;
import com.dradanex.boot.model.dto.SysBusinessObjectDTO;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：管理端（cloudt-system）的数据权限及业务对象服务。
 * <p>
 * 保留给定的各角色的行、列权限规则（POST /stub/system/dpr/roles/{roleCode}）及业务对象（POST /stub/system/business-objects），
 * 按调用方的token（请求头Authorization）找到用户，以其角色（roles的编码，程序的数据权限也按它匹配）的规则应答 {@code RoleAppApiDataPermissionRpcService.getDataRulePermission()}，
 * 以保留的业务对象应答 {@code SysBusinessObjectRpcService}；另记录数据权限被查询的次数。
 */
@RestController
@RequestMapping("/stub/system")
public class SystemServiceStub {

    private final Map<String, SysDprRoleApiRowColumnRuleDTO> roleRules = new ConcurrentHashMap<>();
    private final Map<String, SysBusinessObjectDTO> businessObjects = new ConcurrentHashMap<>();
    private final AtomicInteger permissionCalls = new AtomicInteger();

    /**
     * 设置角色的行规则及字段权限
     */
    @PostMapping("/dpr/roles/{roleCode}")
    public ApiResult<Void> saveRoleRules(@PathVariable String roleCode, @RequestBody SysDprRoleApiRowColumnRuleDTO rules) {
        if (rules.getSysDprRoleApiDataRuleListQueryDTO() != null) {
            rules.getSysDprRoleApiDataRuleListQueryDTO().forEach(t -> t.setRoleCode(roleCode));
        }
        if (rules.getSysDpcRoleApiFieldsDTOList() != null) {
            rules.getSysDpcRoleApiFieldsDTOList().forEach(t -> t.setRoleCode(roleCode));
        }
        roleRules.put(roleCode, rules);
        return ApiResult.ok();
    }

    /**
     * 当前用户（token）的数据权限
     */
    @GetMapping("/dpr/permission")
    public ApiResult<SysDprRoleApiRowColumnRuleDTO> getDataRulePermission(@RequestHeader(HttpHeaders.AUTHORIZATION) String authorization) {
        permissionCalls.incrementAndGet();
        GeneralUserDetails user = SecurityContextUtil.convertToken(authorization.replaceFirst("(?i)^Bearer ", ""));
        if (user == null) {
            return ApiResult.fail("token无效");
        }
        Set<String> roleCodes = new LinkedHashSet<>();
        if (user.getUser().getRoles() != null) {
            user.getUser().getRoles().stream().map(IdCodeNameParam::getCode).forEach(roleCodes::add);
        }
        List<SysDprRoleApiDataRuleListQueryDTO> rules = new ArrayList<>();
        List<SysDpcRoleApiFieldsDTO> fields = new ArrayList<>();
        for (String roleCode : roleCodes) {
            SysDprRoleApiRowColumnRuleDTO role = roleRules.get(roleCode);
            if (role == null) {
                continue;
            }
            if (role.getSysDprRoleApiDataRuleListQueryDTO() != null) {
                rules.addAll(role.getSysDprRoleApiDataRuleListQueryDTO());
            }
            if (role.getSysDpcRoleApiFieldsDTOList() != null) {
                fields.addAll(role.getSysDpcRoleApiFieldsDTOList());
            }
        }
        SysDprRoleApiRowColumnRuleDTO result = new SysDprRoleApiRowColumnRuleDTO();
        result.setUserId(user.getUserId());
        result.setTenantId(user.getTenantId());
        result.setTenantOrgId(user.getTenantOrgId());
        result.setRoleCodeList(new ArrayList<>(roleCodes));
        result.setSysDprRoleApiDataRuleListQueryDTO(rules);
        result.setSysDpcRoleApiFieldsDTOList(fields);
        return ApiResult.ok(result);
    }

    /**
     * 数据权限被查询的次数
     */
    @GetMapping("/dpr/calls")
    public int permissionCalls() {
        return permissionCalls.get();
    }

    /**
     * 保存业务对象（含业务操作、参数）
     */
    @PostMapping("/business-objects")
    public ApiResult<Void> saveBusinessObject(@RequestBody SysBusinessObjectDTO businessObject) {
        businessObjects.put(businessObject.getCode(), businessObject);
        return ApiResult.ok();
    }

    @GetMapping("/business-objects/{code}")
    public ApiResult<SysBusinessObjectDTO> getBusinessObjectDetail(@PathVariable String code) {
        return ApiResult.ok(businessObjects.get(code));
    }

    @GetMapping("/business-operations")
    public ApiResult<List<SysBusinessOperationDTO>> allOperation() {
        return ApiResult.ok(businessObjects.values().stream()
                .filter(t -> t.getOperationList() != null)
                .flatMap(t -> t.getOperationList().stream())
                .collect(Collectors.toList()));
    }
}
