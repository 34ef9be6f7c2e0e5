package com.dradanex.boot.common.constant;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

/**
 * 文件类型常量
 */
public class MimeTypeConstant {

    private MimeTypeConstant() {
    }

    /**
     * 解析文件类型
     *
     * @param mimeType 文件类型
     * @return 媒体类型，为空或无效时返回null
     */
    public static MediaType parseMediaType(String mimeType) {
        if (!StringUtils.hasText(mimeType)) {
            return null;
        }
        try {
            return MediaType.parseMediaType(mimeType);
        } catch (InvalidMediaTypeException e) {
            return null;
        }
    }
}
