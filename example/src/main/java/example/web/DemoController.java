package example.web;

import com.dradanex.cloudt.common.base.ApiResult;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口
 */
@RestController
@RequestMapping("/demo")
public class DemoController {

    @GetMapping("/orders/{id}")
    public ApiResult<DemoOrder> order(@PathVariable Long id, @RequestParam BigDecimal amount) {
        DemoOrder order = new DemoOrder();
        order.id = id;
        order.createTime = LocalDateTime.of(2026, 12, 10, 8, 30, 15);
        order.orderDate = order.createTime.toLocalDate();
        order.payTime = new Date(0L);
        order.amount = amount;
        order.rate = amount;
        return ApiResult.ok(order);
    }

    @GetMapping("/orders/missing")
    public ApiResult<DemoOrder> missing() {
        return ApiResult.fail("订单不存在");
    }
}
