package example.security;

import com.dradanex.boot.security.common.support.PermissionMetadataProvider;
import com.dradanex.cloudt.system.provider.dto.SysApiPermissionMetadataDTO;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 示例的认证配置：签发与校验token的密钥（启动时生成），接口权限元数据
 */
@Configuration(proxyBeanMethods = false)
public class ExampleSecurityConfig {

    @Bean
    public RSAKey rsaKey() throws JOSEException {
        return new RSAKeyGenerator(2048).keyID("cloudt-example").generate();
    }

    /**
     * 订单接口需要角色ORDER_ADMIN
     */
    @Bean
    public PermissionMetadataProvider permissionMetadataProvider() {
        SysApiPermissionMetadataDTO orders = new SysApiPermissionMetadataDTO();
        orders.setUri("/api/orders/**");
        orders.setMethod("GET");
        orders.setRoleCodes(Set.of("ORDER_ADMIN"));
        return (currentUser, appCodes) -> List.of(orders);
    }
}
