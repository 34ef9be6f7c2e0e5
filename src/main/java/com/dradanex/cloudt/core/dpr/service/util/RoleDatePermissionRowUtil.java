/*
 * Picks, from a role's column (field) rules, those that apply to the current HTTP request. A rule
 * must match the request method, servlet path and path parameters, and its menu code must equal
 * the `menuCode` header. It repeats the row-rule selection in the column permission utility,
 * applied to field rules.
 */
package com.dradanex.cloudt.core.dpr.service.util;

import cn.hutool.core.collection.ListUtil;

import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 列规则
 */
public class RoleDatePermissionRowUtil {
    private static final Logger log = LoggerFactory.getLogger(RoleDatePermissionRowUtil.class);


    /**
     * @param pathObj                       PATH参数
     * @param sysDprRoleApiRowColumnRuleDTO RoleApiRule 规则
     * @return 菜单隔离后的 列规则
     */
    public static List<SysDpcRoleApiFieldsDTO> apiPathRoleApiColumnRuleGroupDtoHandle(String[] pathObj, SysDprRoleApiRowColumnRuleDTO sysDprRoleApiRowColumnRuleDTO) {
        // With no current servlet request, an empty list is logged and returned.
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request != null) {
            String menuCode = request.getHeader("menuCode");
            if (menuCode == null) {
                throw new RuntimeException("数据权限需要菜单编码 ，getHeader  menuCode=NULL");
            }
            String requestUrl = request.getRequestURL().toString();
            // This list has no empty check before streaming, unlike the row-rule version.
            List<SysDpcRoleApiFieldsDTO> roelDprDto = sysDprRoleApiRowColumnRuleDTO.getSysDpcRoleApiFieldsDTOList();
            String servletPath = request.getServletPath();
            String getMethod = request.getMethod();
            List<SysDpcRoleApiFieldsDTO> startDto = roelDprDto.stream().filter(
                    dto -> DataPermissionRuleServiceUtil.filterColumnAuthApiUrl(dto, getMethod, servletPath, pathObj)).collect(Collectors.toList());
            // 过滤 当前目录控件的 规则
            startDto = startDto.stream().filter(dto -> dto.getMenusCode().equals(menuCode)).collect(Collectors.toList());
            // This case is logged at error level, while the row-rule version logs it at debug.
            if (startDto.isEmpty()) {
                log.error("数据权限接口，当前API没有配置数据权限规则，请开发人员核对，本次将全量查询。{},{}", requestUrl, roelDprDto);
            }
            return startDto;
        } else {
            log.error("数据权限接口，无法获取HttpServletRequest，请确认是否HTTP请求入口。");
            return ListUtil.empty();
        }
    }

}
