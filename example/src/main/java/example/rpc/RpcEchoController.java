package example.rpc;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link RpcEchoClient}的实现（提供方）：HTTP接口，本应用的Feign客户端直接调用它
 */
@RestController
public class RpcEchoController implements RpcEchoClient {

    @Override
    public Map<String, String> echo() {
        return currentContext();
    }

    @Override
    public ApiResult<String> check(String code) {
        if (code == null || !code.startsWith("C")) {
            throw new BusinessException(400101, "编码不合法：" + code);
        }
        return ApiResult.ok(code);
    }

    /**
     * 提供方看到的上下文
     *
     * @return 用户、token、租户、跟踪号（MDC，没有时取请求头）、请求路径（HTTP请求时）
     */
    static Map<String, String> currentContext() {
        Map<String, String> context = new LinkedHashMap<>();
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        context.put("username", user == null ? null : user.getUsername());
        context.put("token", SecurityContextUtil.currentToken());
        SysTenantDTO tenant = TenantContextHolder.getCurrentTenant();
        context.put("tenant", tenant == null ? null : tenant.getTenantCode());
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
        String traceId = MDC.get("cloudt_traceId");
        context.put("traceId", traceId != null || request == null ? traceId : request.getHeader("cloudt_traceId"));
        context.put("path", request == null ? null : request.getRequestURI());
        context.put("thread", Thread.currentThread().getName());
        return context;
    }
}
