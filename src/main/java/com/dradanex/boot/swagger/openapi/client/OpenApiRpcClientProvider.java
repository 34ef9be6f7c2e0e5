/*
 * Serves the service-generated OpenAPI model over RPC endpoints, wrapping every outcome in an
 * ApiResult instead of throwing. getOpenApi builds the model and turns any exception into a logged
 * failure with a fixed message. Both JSON methods call getOpenApi first, pass its failure message
 * through, then serialize the model and report serializer errors as a separate failure.
 */
package com.dradanex.boot.swagger.openapi.client;

import com.dradanex.boot.swagger.openapi.common.OpenApiRpcClient;
import com.dradanex.boot.swagger.openapi.service.impl.OpenApiService;
import com.dradanex.boot.swagger.openapi.swagger3.core.util.Json;
import com.dradanex.boot.swagger.openapi.swagger3.models.OpenAPI;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.cloudt.common.base.ApiResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Makes Spring write each returned ApiResult as the response body rather than resolve it as a view
 * name.
 */
@ResponseBody
@RequestMapping("/rpc/cloudt/swagger/openapi")
public class OpenApiRpcClientProvider implements OpenApiRpcClient {
    private static final Logger log = LoggerFactory.getLogger(OpenApiRpcClientProvider.class);

    private final OpenApiService openApiService;

    public OpenApiRpcClientProvider(OpenApiService openApiService) {
        this.openApiService = openApiService;
    }

    @Override
    public ApiResult<OpenAPI> getOpenApi() {
        OpenAPI openApi = null;
        try {
            openApi = this.openApiService.generateOpenApi();
        } catch (Exception e) {
            log.error("生成OpenApi异常：", e);
            // Callers get only this fixed message; the exception detail goes only to the log.
            return ApiResult.fail("OpenApi信息生成失败");
        }

        return ApiResult.ok(openApi);
    }

    @Override
    public ApiResult<String> getOpenApiJson() {
        ApiResult<OpenAPI> openApi = getOpenApi();
        if (openApi.isFailed()) {
            // A new String-typed failure is built because the ApiResult<OpenAPI> cannot be
            // returned as ApiResult<String>.
            return ApiResult.fail(openApi.getMsg());
        }

        String openApiJson = null;
        try {
            openApiJson = JSONUtil.toJsonString(openApi.getData(), true);
        } catch (Exception e) {
            log.error("OpenApi序列化异常：", e);
            return ApiResult.fail("OpenApi序列化失败");
        }

        return ApiResult.ok(openApiJson);
    }

    @Override
    public ApiResult<String> getOpenApiJsonPretty() {
        ApiResult<OpenAPI> openApi = getOpenApi();
        if (openApi.isFailed()) {
            return ApiResult.fail(openApi.getMsg());
        }

        String openApiJson = null;
        try {
            // Differs from getOpenApiJson only in the serializer used.
            openApiJson = Json.pretty(openApi.getData());
        } catch (Exception e) {
            log.error("OpenApi序列化异常：", e);
            return ApiResult.fail("OpenApi序列化失败");
        }

        return ApiResult.ok(openApiJson);
    }
}
