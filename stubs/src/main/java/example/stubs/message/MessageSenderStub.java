package example.stubs.message;

import com.dradanex.boot.common.param.SysSendVerifyCodeVO;
import com.dradanex.boot.core.support.verifycode.common.VerifyCodeSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替短信与邮件服务，发送验证码。
 * <p>
 * 记下要发送给每个手机号、邮箱的最近一条验证码，可由GET /stub/message/last?receiver=查看。
 */
@RestController
@RequestMapping("/stub/message")
public class MessageSenderStub implements VerifyCodeSender {

    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();

    @Override
    public boolean supports(String receiverType) {
        return SysSendVerifyCodeVO.RECEIVER_TYPE_MOBILE.equals(receiverType) || SysSendVerifyCodeVO.RECEIVER_TYPE_EMAIL.equals(receiverType);
    }

    @Override
    public void send(String bizType, String receiver, String code) {
        lastCodes.put(receiver, code);
    }

    @GetMapping("/last")
    public String last(@RequestParam String receiver) {
        return lastCodes.get(receiver);
    }
}
