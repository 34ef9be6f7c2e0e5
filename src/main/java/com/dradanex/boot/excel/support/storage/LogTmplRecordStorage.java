package com.dradanex.boot.excel.support.storage;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.excel.common.TmplRecordStorable;
import com.dradanex.boot.excel.config.tmpl.TmplRecordStorageType;
import com.dradanex.cloudt.system.dto.SysTmplDTO;

import org.slf4j.Logger;

/**
 * 日志存储方式
 *
 */
public class LogTmplRecordStorage implements TmplRecordStorable {

    private static final Logger logger = CloudtBootLoggerFactory.EXCEL_EXPORT.getLogger(LogTmplRecordStorage.class);

    @Override
    public boolean support(TmplRecordStorageType storageType) {
        return TmplRecordStorageType.LOG == storageType;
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
