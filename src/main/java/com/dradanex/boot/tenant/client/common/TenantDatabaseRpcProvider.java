/*
 * Declares two GET endpoints, schemaCreate and schemaDrop; each takes the schema name as a request
 * parameter and returns a Boolean wrapped in ApiResult. When @Validated method validation is
 * active, a blank schema is rejected before the call with the message given in @NotBlank.
 */
package com.dradanex.boot.tenant.client.common;

import com.dradanex.cloudt.common.base.ApiResult;

import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Validated
public interface TenantDatabaseRpcProvider {

    /**
     * 创建 schema
     * @param schema schema
     * @return 创建结果
     */
    @GetMapping("/schemaCreate")
    ApiResult<Boolean> schemaCreate(@RequestParam("schema") @NotBlank(message = "schema为空") String schema);

    /**
     * 删除 schema
     * @param schema schema
     * @return 删除结果
     */
    @GetMapping("/schemaDrop")
    ApiResult<Boolean> schemaDrop(@RequestParam("schema") @NotBlank(message = "schema为空") String schema);

}
