package example.web;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.web.common.ApiSignature;
import com.dradanex.boot.web.common.WebRequestRepeatKeyGenerator;
import com.dradanex.boot.web.common.param.SignatureModel;
import com.dradanex.cloudt.common.base.ApiResult;

import java.math.RoundingMode;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：参数校验、异常、枚举参数、请求重复标识、验签
 */
@RestController
@RequestMapping("/demo/web")
public class WebDemoController {

    private final WebRequestRepeatKeyGenerator repeatKeyGenerator = new WebRequestRepeatKeyGenerator.DefaultWebRequestRepeatKeyGenerator();

    @PostMapping("/orders")
    public ApiResult<String> create(@Valid @RequestBody OrderForm form) {
        return ApiResult.ok(form.name);
    }

    @GetMapping(value = "/text", produces = MediaType.TEXT_PLAIN_VALUE)
    public String text() {
        return "text";
    }

    @GetMapping("/business")
    public ApiResult<String> business(@RequestParam Integer code) {
        throw new BusinessException(code, "余额不足");
    }

    @GetMapping("/error")
    public ApiResult<String> error() {
        throw new IllegalStateException("出错了");
    }

    @GetMapping("/bad-request")
    public ApiResult<String> badRequest() {
        throw new BadRequestException("订单号格式错误");
    }

    @GetMapping("/unsupported")
    public ApiResult<String> unsupported() {
        throw new UnsupportedOperationException("导出");
    }

    @GetMapping("/rounding")
    public ApiResult<RoundingMode> rounding(@RequestParam(required = false) RoundingMode mode) {
        return ApiResult.ok(mode);
    }

    @PostMapping("/repeat-key")
    public ApiResult<String> repeatKey(HttpServletRequest request) {
        return ApiResult.ok(repeatKeyGenerator.generate(request));
    }

    @ApiSignature(model = SignatureModel.VERIFY_SIGN)
    @PostMapping("/signed")
    public ApiResult<String> signed(@RequestBody String body) {
        return ApiResult.ok(body);
    }

    @ApiSignature(model = SignatureModel.VERIFY_SIGN)
    @GetMapping("/signed")
    public ApiResult<String> signedQuery(@RequestParam String no) {
        return ApiResult.ok(no);
    }

    /**
     * 下单参数
     */
    public static class OrderForm {
        @NotBlank(message = "名称不能为空")
        public String name;

        @Min(value = 1, message = "数量至少为1")
        public int quantity;
    }
}
