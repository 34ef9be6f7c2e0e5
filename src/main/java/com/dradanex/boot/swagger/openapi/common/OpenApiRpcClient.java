package com.dradanex.boot.swagger.openapi.common;

import com.dradanex.boot.swagger.openapi.swagger3.models.OpenAPI;
import com.dradanex.cloudt.common.base.ApiResult;

import org.springframework.web.bind.annotation.GetMapping;

/**
 * 服务的OpenAPI文档接口，路径前缀为{@code /rpc/cloudt/swagger/openapi}
 */
public interface OpenApiRpcClient {

    /**
     * 获取OpenAPI文档
     *
     * @return OpenAPI
     */
    @GetMapping("/getOpenApi")
    ApiResult<OpenAPI> getOpenApi();

    /**
     * 获取OpenAPI文档的JSON
     *
     * @return JSON
     */
    @GetMapping("/getOpenApiJson")
    ApiResult<String> getOpenApiJson();

    /**
     * 获取OpenAPI文档的JSON（格式化）
     *
     * @return JSON
     */
    @GetMapping("/getOpenApiJsonPretty")
    ApiResult<String> getOpenApiJsonPretty();
}
