package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.model.Result;
import com.fasterxml.jackson.core.type.TypeReference;

import javax.validation.constraints.NotBlank;

import org.springframework.http.HttpMethod;

/**
 * 统一身份认证中心的客户端接口
 */
public class ClientTransferHelper extends BaseTransferHelper {

    private static ClientTransferHelper transferHelper = null;

    private ClientTransferHelper(String authServer) {
        super(authServer);
    }

    public static ClientTransferHelper getInstance(@NotBlank String authServer) {
        if (transferHelper == null) {
            synchronized (ClientTransferHelper.class) {
                if (transferHelper == null) {
                    transferHelper = new ClientTransferHelper(authServer);
                }
            }
        }
        return transferHelper;
    }

    /**
     * 校验客户端的ID与密钥
     *
     * @param clientId     客户端ID
     * @param clientSecret 客户端密钥
     * @return 是否有效
     */
    public Result<Boolean> validateClient(String clientId, String clientSecret) {
        return this.remoteExchange("/rpc/cloudt/authorization/client/validateClient?clientId={clientId}&clientSecret={clientSecret}",
                HttpMethod.GET,
                null,
                new TypeReference<Result<Boolean>>() {
                },
                clientId == null ? "" : clientId,
                clientSecret == null ? "" : clientSecret);
    }
}
