package com.dradanex.boot.excel.support.storage;

import com.dradanex.boot.excel.common.TmplRecordStorable;
import com.dradanex.boot.excel.config.tmpl.TmplRecordStorageType;
import com.dradanex.cloudt.system.dto.SysTmplDTO;

/**
 * 空存储方式
 *
 */
public class EmptyTmplRecordStorage implements TmplRecordStorable {

    @Override
    public boolean support(TmplRecordStorageType storageType) {
        return TmplRecordStorageType.EMPTY == storageType;
    }

    @Override
    public SysTmplDTO getTmpl(String tmplCode) {
        return null;
    }

    @Override
    public byte[] getTmplFile(String tmplCode) {
        return new byte[0];
    }
}
