package com.dradanex.boot.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * 文件工具类
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * 在临时目录中创建临时文件
     *
     * @return 临时文件
     */
    public static File createTempFile() {
        try {
            return File.createTempFile("cloudt_", ".tmp");
        } catch (IOException e) {
            throw new IllegalStateException("创建临时文件失败", e);
        }
    }

    /**
     * 在临时目录中创建临时文件
     *
     * @param fileName 文件名（作为临时文件名的前缀）
     * @return 临时文件
     */
    public static File createTempFile(String fileName) {
        try {
            return File.createTempFile("cloudt_" + (fileName == null ? "" : fileName) + "_", ".tmp");
        } catch (IOException e) {
            throw new IllegalStateException("创建临时文件失败", e);
        }
    }

    /**
     * 将文件内容刷新到磁盘
     *
     * @param file 文件
     */
    public static void flushToDisk(File file) {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            channel.force(true);
        } catch (IOException e) {
            throw new IllegalStateException("刷新文件到磁盘失败：" + file.getAbsolutePath(), e);
        }
    }
}
