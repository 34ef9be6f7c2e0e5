package com.dradanex.boot.common.param;

import lombok.Data;

import java.io.Serializable;

/**
 * 文件内容
 */
@Data
public class FileByteVO implements Serializable {
    private static final long serialVersionUID = 2946374412598437511L;

    /**
     * 文件内容
     */
    private byte[] bytes;

    /**
     * 文件类型
     */
    private String mimeType;

    /**
     * 原始文件名
     */
    private String originalName;

    /**
     * 文件大小（字节）
     */
    private long fileSize;
}
