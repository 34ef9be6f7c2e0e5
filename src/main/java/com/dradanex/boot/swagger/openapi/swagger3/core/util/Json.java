package com.dradanex.boot.swagger.openapi.swagger3.core.util;

/**
 * OpenAPI文档的JSON序列化，沿用swagger-core的{@link io.swagger.v3.core.util.Json}（如{@code pretty(Object)}）
 */
public class Json extends io.swagger.v3.core.util.Json {
}
