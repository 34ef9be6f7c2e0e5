package com.dradanex.boot.filter;

import com.dradanex.cloudt.system.dto.SysUdcDTO;

import java.util.List;

/**
 * 自定义码表过滤处理
 */
@FunctionalInterface
public interface UdcFilter {

    /**
     * 过滤
     *
     * @param udcList 待过滤的码表列表
     */
    void doFilter(List<SysUdcDTO> udcList);

}
