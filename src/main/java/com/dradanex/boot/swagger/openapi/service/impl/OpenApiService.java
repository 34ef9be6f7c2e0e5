package com.dradanex.boot.swagger.openapi.service.impl;

import com.dradanex.boot.swagger.openapi.swagger3.models.OpenAPI;

import io.swagger.v3.oas.models.Components;

import springfox.documentation.oas.mappers.ServiceModelToOpenApiMapper;
import springfox.documentation.service.Documentation;
import springfox.documentation.spring.web.DocumentationCache;

/**
 * 生成服务的OpenAPI文档：合并springfox各分组的文档
 */
public class OpenApiService {

    private final DocumentationCache documentationCache;
    private final ServiceModelToOpenApiMapper openApiMapper;

    public OpenApiService(DocumentationCache documentationCache, ServiceModelToOpenApiMapper openApiMapper) {
        this.documentationCache = documentationCache;
        this.openApiMapper = openApiMapper;
    }

    /**
     * 生成OpenAPI文档
     *
     * @return OpenAPI
     */
    public OpenAPI generateOpenApi() {
        OpenAPI openApi = new OpenAPI();
        openApi.setComponents(new Components());
        for (Documentation documentation : documentationCache.all().values()) {
            io.swagger.v3.oas.models.OpenAPI group = openApiMapper.mapDocumentation(documentation);
            if (openApi.getInfo() == null) {
                openApi.setOpenapi(group.getOpenapi());
                openApi.setInfo(group.getInfo());
            }
            if (group.getPaths() != null) {
                group.getPaths().forEach(openApi::path);
            }
            if (group.getTags() != null) {
                group.getTags().stream().filter(tag -> openApi.getTags() == null || !openApi.getTags().contains(tag))
                        .forEach(openApi::addTagsItem);
            }
            if (group.getComponents() != null && group.getComponents().getSchemas() != null) {
                group.getComponents().getSchemas().forEach(openApi.getComponents()::addSchemas);
            }
        }
        return openApi;
    }
}
