package com.dradanex.boot.core.support.verifycode.common;

/**
 * 验证码的发送者（短信、邮件等），由应用提供
 */
public interface VerifyCodeSender {

    /**
     * 是否支持该接收方式
     *
     * @param receiverType 接收方式，如mobile、email
     * @return 是否支持
     */
    boolean supports(String receiverType);

    /**
     * 发送验证码
     *
     * @param bizType  业务类型
     * @param receiver 接收者（手机号、邮箱）
     * @param code     验证码
     */
    void send(String bizType, String receiver, String code);
}
