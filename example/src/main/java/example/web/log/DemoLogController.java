package example.web.log;

import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.cloudt.common.base.ApiResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：接口访问日志、操作日志切面（@BusinessObjectOperation）、操作日志拦截器（include-packages、exclude-uris、/rpc）
 */
@Api(tags = "示例订单")
@BusinessObject(businessType = "DemoOrder")
@RestController
public class DemoLogController {

    @BusinessObjectOperation(operationType = OperationTypeEnum.ADD, operationDescription = "创建示例订单", businessParam = "orderNo")
    @PostMapping("/demo/log/orders")
    public ApiResult<Map<String, Object>> create(@RequestBody Map<String, Object> order) {
        Map<String, Object> created = new LinkedHashMap<>(order);
        created.put("orderNo", "SO-" + order.get("customer"));
        return ApiResult.ok(created);
    }

    @ApiOperation("查询示例订单")
    @GetMapping("/demo/log/orders/{id}")
    public ApiResult<Long> get(@PathVariable Long id) {
        return ApiResult.ok(id);
    }

    @ApiOperation("查询示例订单（不记录操作日志）")
    @GetMapping("/demo/log/quiet/{id}")
    public ApiResult<Long> quiet(@PathVariable Long id) {
        return ApiResult.ok(id);
    }

    @ApiOperation("服务间调用")
    @GetMapping("/rpc/demo/log/ping")
    public ApiResult<String> rpc() {
        return ApiResult.ok("pong");
    }
}
