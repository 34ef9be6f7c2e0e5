package example.stubs.system;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.model.dto.SysBusinessObjectDTO;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;
import com.dradanex.cloudt.system.provider.extend.SysBusinessObjectRpcService;
import com.dradanex.cloudt.system.service.RoleAppApiDataPermissionRpcService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * 替身：管理端（cloudt-system）的RPC客户端（原为其API包中的远程调用客户端），经HTTP调用 {@link SystemServiceStub}；
 * 地址为配置 stubs.system-service.url，数据权限的调用带上当前用户的token。
 */
@Configuration(proxyBeanMethods = false)
public class SystemServiceClients {

    private final RestTemplate restTemplate;
    private final String url;

    public SystemServiceClients(RestTemplateBuilder restTemplateBuilder, @Value("${stubs.system-service.url}") String url) {
        this.restTemplate = restTemplateBuilder.build();
        this.url = url;
    }

    @Bean
    public RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService() {
        return () -> {
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(SecurityContextUtil.currentToken());
            return restTemplate.exchange(url + "/dpr/permission", HttpMethod.GET, new HttpEntity<>(headers),
                    new ParameterizedTypeReference<ApiResult<SysDprRoleApiRowColumnRuleDTO>>() {
                    }).getBody();
        };
    }

    @Bean
    public SysBusinessObjectRpcService sysBusinessObjectRpcService() {
        return new SysBusinessObjectRpcService() {
            @Override
            public ApiResult<List<SysBusinessOperationDTO>> allOperation() {
                return restTemplate.exchange(url + "/business-operations", HttpMethod.GET, null,
                        new ParameterizedTypeReference<ApiResult<List<SysBusinessOperationDTO>>>() {
                        }).getBody();
            }

            @Override
            public ApiResult<SysBusinessObjectDTO> getBusinessObjectDetail(String businessObjectCode) {
                return restTemplate.exchange(url + "/business-objects/{code}", HttpMethod.GET, null,
                        new ParameterizedTypeReference<ApiResult<SysBusinessObjectDTO>>() {
                        }, businessObjectCode).getBody();
            }
        };
    }
}
