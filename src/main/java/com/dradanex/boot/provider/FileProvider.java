package com.dradanex.boot.provider;

import com.dradanex.boot.common.param.FileInfoVO;

import java.io.File;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文件服务
 */
public interface FileProvider {

    /**
     * 上传文件
     *
     * @param file 文件
     * @return 文件信息，上传失败时为null
     */
    FileInfoVO upload(File file);

    /**
     * 获取文件信息
     *
     * @param fileCode 文件编码
     * @return 文件信息，不存在时为null
     */
    FileInfoVO get(String fileCode);

    /**
     * 批量获取文件信息
     *
     * @param fileCodes 文件编码
     * @return 文件信息
     */
    List<FileInfoVO> getList(List<String> fileCodes);

    /**
     * 下载文件
     *
     * @param fileCode 文件编码
     * @param fileName 下载的文件名，为空时使用原始文件名
     * @return 文件下载流
     */
    HttpEntity<StreamingResponseBody> download(String fileCode, String fileName);
}
