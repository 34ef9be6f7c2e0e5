package example.websocket;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.websocket.CloudtWebSocketTemplate;
import com.dradanex.boot.websocket.common.AbstractCloudtWebSocketHandler;
import com.dradanex.boot.websocket.model.BaseParameterType;
import com.dradanex.boot.websocket.model.BinaryParameter;
import com.dradanex.boot.websocket.support.WebSocketSessionManager;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.stereotype.Component;

/**
 * 示例WebSocket处理器（/ws/demo）：回复消息的发送人与内容；PUSH把内容推送给用户to（经CloudtWebSocketTemplate，
 * 用户不在本服务时经Redis）；ONLINE回复在线用户与会话数
 */
@Component
public class DemoWebSocketHandler extends AbstractCloudtWebSocketHandler<DemoWebSocketHandler.ChatMessage, String> {

    private final CloudtWebSocketTemplate webSocketTemplate;

    public DemoWebSocketHandler(CloudtWebSocketTemplate webSocketTemplate) {
        this.webSocketTemplate = webSocketTemplate;
    }

    @Override
    public String[] paths() {
        return new String[]{"/ws/demo"};
    }

    @Override
    public ApiResult<String> handle(ChatMessage message) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        String from = user == null ? "匿名" : user.getUsername();
        if ("PUSH".equals(message.getType())) {
            webSocketTemplate.sendMsg(ApiResult.ok(from + "：" + message.getContent()), message.getTo());
            return ApiResult.ok("已发送");
        }
        if ("ONLINE".equals(message.getType())) {
            return ApiResult.ok("在线用户" + WebSocketSessionManager.onlineUsers() + "，会话数" + WebSocketSessionManager.countSession());
        }
        return ApiResult.ok(from + "：" + message.getContent());
    }

    @Override
    public ApiResult<String> handleBinary(BinaryParameter message) {
        return ApiResult.ok("收到" + message.getPayload().length + "字节");
    }

    /**
     * 消息
     */
    public static class ChatMessage extends BaseParameterType {
        private static final long serialVersionUID = 1L;

        private String to;
        private String content;

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
