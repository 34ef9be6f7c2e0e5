package example.web;

import com.dradanex.boot.auth.AuthorizedClient;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 需认证的示例接口
 */
@RestController
@RequestMapping("/api")
public class UserController {

    /**
     * 当前用户
     */
    @GetMapping("/user/current")
    public ApiResult<Map<String, Object>> current() {
        GeneralUserDetails user = SecurityContextUtil.currentUserIfUnauthorizedThrow();
        AuthorizedClient client = SecurityContextUtil.currentAuthorizedClient();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", SecurityContextUtil.currentUserId());
        result.put("username", SecurityContextUtil.currentUserName());
        result.put("tenantId", SecurityContextUtil.currentTenantId());
        result.put("token", SecurityContextUtil.currentToken());
        result.put("user", user.getUsername());
        result.put("roles", user.getUser().getRoleCodes());
        result.put("clientId", client == null ? null : client.getClientId());
        result.put("extendInfo", user.getExtendInfo());
        return ApiResult.ok(result);
    }

    /**
     * 订单列表，需要角色ORDER_ADMIN
     */
    @GetMapping("/orders")
    public ApiResult<List<String>> orders() {
        return ApiResult.ok(List.of("SO-1", "SO-2"));
    }
}
