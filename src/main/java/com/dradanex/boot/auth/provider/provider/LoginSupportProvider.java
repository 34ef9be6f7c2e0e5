package com.dradanex.boot.auth.provider.provider;

import com.dradanex.boot.auth.provider.resp.CaptchaRespVO;
import com.dradanex.boot.common.param.SysSendVerifyCodeVO;
import com.dradanex.cloudt.common.base.ApiResult;

/**
 * 登录支撑：图形验证码、消息验证码
 */
public interface LoginSupportProvider {

    /**
     * 生成图形验证码
     *
     * @return 验证码
     */
    ApiResult<CaptchaRespVO> generateCaptcha();

    /**
     * 发送登录的消息验证码（短信、邮件）
     *
     * @param verifyCodeVO 接收者
     * @return 结果
     */
    ApiResult<String> sendVerifyCode(SysSendVerifyCodeVO verifyCodeVO);

    /**
     * 校验图形验证码，校验后失效
     *
     * @param key  验证码ID
     * @param text 验证码内容
     * @return 是否正确
     */
    ApiResult<Boolean> verifyCaptcha(String key, String text);
}
