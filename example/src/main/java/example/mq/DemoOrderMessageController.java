package example.mq;

import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.cloudt.common.base.ApiResult;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：发送订单消息（mode为send、sendSync、publish、publishSync），查看监听器消费的消息；请求的租户由X-Tenant-Code等给出
 */
@RestController
@RequestMapping("/demo/mq/orders")
public class DemoOrderMessageController {

    private final MessageQueueTemplate messageQueueTemplate;
    private final DemoOrderListener listener;

    public DemoOrderMessageController(MessageQueueTemplate messageQueueTemplate, DemoOrderListener listener) {
        this.messageQueueTemplate = messageQueueTemplate;
        this.listener = listener;
    }

    @PostMapping
    public ApiResult<String> send(@RequestParam String orderNo, @RequestParam(defaultValue = "0") long amount,
                                  @RequestParam(defaultValue = "publish") String mode,
                                  @RequestParam(required = false) String appCode,
                                  @RequestParam(defaultValue = DemoOrderListener.CHANNEL) String channel) {
        DemoOrderMessage message = new DemoOrderMessage(orderNo, amount);
        switch (mode) {
            case "send" -> messageQueueTemplate.sendMessage(appCode, channel, message);
            case "sendSync" -> messageQueueTemplate.sendMessageSync(appCode, channel, message);
            case "publishSync" -> messageQueueTemplate.publishMessageSync(appCode, channel, message);
            default -> messageQueueTemplate.publishMessage(appCode, channel, message);
        }
        return ApiResult.ok(mode);
    }

    @GetMapping("/consumed")
    public ApiResult<List<DemoOrderListener.Consumed>> consumed() {
        return ApiResult.ok(listener.getConsumed());
    }
}
