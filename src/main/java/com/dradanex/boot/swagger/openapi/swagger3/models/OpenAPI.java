package com.dradanex.boot.swagger.openapi.swagger3.models;

/**
 * OpenAPI文档，沿用swagger-core的模型
 */
public class OpenAPI extends io.swagger.v3.oas.models.OpenAPI {
}
