package com.dradanex.boot.excel.common;

import com.dradanex.boot.excel.config.tmpl.TmplRecordStorageType;
import com.dradanex.cloudt.system.dto.SysTmplDTO;

/**
 * 模板记录存放接口
 */
public interface TmplRecordStorable {

    /**
     * 判断策略是否支持
     *
     * @param storageType 存放类型
     * @return 是否支持
     */
    public boolean support(TmplRecordStorageType storageType);

    /**
     * 根据模板编码获取模板实体信息
     *
     * @param tmplCode 模板编码
     * @return 模板信息
     */
    SysTmplDTO getTmpl(String tmplCode);

    /**
     * 根据模板编码获取模板文件
     *
     * @param tmplCode 模板编码
     * @return 模板文件内容
     */
    byte[] getTmplFile(String tmplCode);

}
