package com.dradanex.boot.support;

/**
 * 配置文件加解密接口
 *
 */
public interface ConfigEncryptor {

    /**
     * 加密
     *
     * @param clearData 数据明文
     * @return 加密后数据
     */
    String encrypt(String clearData);

    /**
     * 解密
     *
     * @param encryptData 加密数据
     * @return 原文数据
     */
    String decrypt(String encryptData);
}
