package example.web;

import com.dradanex.boot.exception.CustomExceptionTranslate;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import org.springframework.stereotype.Component;

/**
 * 示例的异常翻译：不支持的操作转为“未实现”
 */
@Component
public class DemoExceptionTranslate implements CustomExceptionTranslate {

    @Override
    public boolean support(Throwable e) {
        return e instanceof UnsupportedOperationException;
    }

    @Override
    public ApiResult<String> translate(Throwable e) {
        return ApiResult.fail(ApiCode.NOT_IMPLEMENTED, "暂不支持" + e.getMessage());
    }
}
