/*
 * Adapts a ConfigEncryptor implementation, named by class, to Spring Security's TextEncryptor; the
 * instance is built once by reflection here and every encrypt or decrypt call is passed straight
 * to it.
 */
package com.dradanex.boot.support.bootstrap;

import com.dradanex.boot.support.ConfigEncryptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * 加解密
 *
 */
public class CloudtTextEncryptor implements TextEncryptor {

    private static final Logger log = LoggerFactory.getLogger(CloudtTextEncryptor.class);

    private final ConfigEncryptor encryptor;

    public CloudtTextEncryptor(String encryptorClazz) {
        log.info("启用自定义配置加解密：{}", encryptorClazz);
        try {
            // Needs a public no-argument constructor; a missing class, a failing constructor or a
            // class not implementing ConfigEncryptor all end in IllegalArgumentException, keeping
            // the cause.
            this.encryptor = (ConfigEncryptor) Class.forName(encryptorClazz).getConstructor().newInstance();
        } catch (Exception e){
            throw new IllegalArgumentException(
                    encryptorClazz + "初始化失败，请确认至少有一个无参构造方法，且实现了接口" + ConfigEncryptor.class.getName(), e);
        }
    }

    @Override
    public String encrypt(String text) {
        return encryptor.encrypt(text);
    }

    @Override
    public String decrypt(String encryptedText) {
        return encryptor.decrypt(encryptedText);
    }
}
