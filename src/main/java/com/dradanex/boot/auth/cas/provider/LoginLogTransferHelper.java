package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.cas.model.login.AuthLoginLogSaveDTO;
import com.dradanex.boot.auth.model.Result;
import com.fasterxml.jackson.core.type.TypeReference;

import javax.validation.constraints.NotBlank;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * 统一身份认证中心的登录日志接口
 */
public class LoginLogTransferHelper extends BaseTransferHelper {

    private static LoginLogTransferHelper transferHelper = null;

    private LoginLogTransferHelper(String authServer) {
        super(authServer);
    }

    public static LoginLogTransferHelper getInstance(@NotBlank String authServer) {
        if (transferHelper == null) {
            synchronized (LoginLogTransferHelper.class) {
                if (transferHelper == null) {
                    transferHelper = new LoginLogTransferHelper(authServer);
                }
            }
        }
        return transferHelper;
    }

    /**
     * 保存登录日志
     *
     * @param logDTO 登录日志
     * @return 日志ID
     */
    public Result<Long> saveLog(AuthLoginLogSaveDTO logDTO) {
        return this.remoteExchange("/rpc/cloudt/authorization/loginLog/save",
                HttpMethod.POST,
                new HttpEntity<>(logDTO),
                new TypeReference<Result<Long>>() {
                });
    }
}
