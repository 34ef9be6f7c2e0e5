package example.web.log;

import com.dradanex.boot.log.common.RequestBodyDesensitize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * 示例：接口访问日志中请求体的手机号脱敏（/demo/log/**）
 */
@Component
public class DemoPhoneDesensitize implements RequestBodyDesensitize {

    @Override
    public boolean support(Method method, HttpServletRequest request) {
        return request.getRequestURI().startsWith("/demo/log/");
    }

    @Override
    public Object desensitize(Object body) {
        if (!(body instanceof Map) || !((Map<?, ?>) body).containsKey("phone")) {
            return body;
        }
        Map<Object, Object> copy = new LinkedHashMap<>((Map<?, ?>) body);
        String phone = String.valueOf(copy.get("phone"));
        copy.put("phone", phone.length() > 7 ? phone.substring(0, 3) + "****" + phone.substring(7) : "****");
        return copy;
    }
}
