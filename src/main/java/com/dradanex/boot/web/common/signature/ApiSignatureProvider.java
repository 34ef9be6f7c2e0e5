package com.dradanex.boot.web.common.signature;

import com.dradanex.boot.web.common.param.Signature;
import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureModel;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpMethod;

/**
 * api签名提供者
 *
 */
public interface ApiSignatureProvider {

    /**
     * 获取签名配置
     * @param method 提交方法
     * @param path 路径
     * @param defaultModel 默认签名模式
     */
    SignatureConfigParam getConfig(@NotNull HttpMethod method, @NotBlank String path, @NotNull SignatureModel defaultModel);

    /**
     * 是否需要签名
     *
     * @param method 方法
     * @param path   路径
     * @return 是否需要
     */
    boolean needSignature(@NotNull HttpMethod method, @NotBlank String path);

    /**
     * 签名
     *
     * @param method  方法
     * @param path    路径
     * @param content 签名内容（一般为参数，url提交为url参数字符串；json和xml提交为报文字符串）
     * @return 签名
     */
    Signature sign(@NotNull HttpMethod method, @NotBlank String path, @NotBlank String content);

    /**
     * 签名
     *
     * @param method  方法
     * @param path    路径
     * @param content 签名内容（一般为参数，url提交为url参数字符串；json和xml提交为报文字符串）
     * @param config 签名配置
     * @return 签名
     */
    Signature sign(@NotNull HttpMethod method, @NotBlank String path, @NotBlank String content, SignatureConfigParam config);

    /**
     * 是否需要验证签名
     *
     * @param method 方法
     * @param path   路径
     * @return 是否需要
     */
    boolean needVerifySignature(@NotNull HttpMethod method, @NotBlank String path);

    /**
     * 验证签名
     *
     * @param method    方法
     * @param path      路径
     * @param content   签名内容（一般为参数，url提交为url参数字符串；json和xml提交为报文字符串）
     * @param signature 待验证签名
     * @return 是否正确
     */
    boolean verifySign(@NotNull HttpMethod method, @NotBlank String path, @NotBlank String content, @NotBlank String signature);

    /**
     * 验证签名
     *
     * @param method    方法
     * @param path      路径
     * @param content   签名内容（一般为参数，url提交为url参数字符串；json和xml提交为报文字符串）
     * @param signature 待验证签名
     * @param config 签名配置
     * @return 是否正确
     */
    boolean verifySign(@NotNull HttpMethod method, @NotBlank String path, @NotBlank String content, @NotBlank String signature, SignatureConfigParam config);
}
