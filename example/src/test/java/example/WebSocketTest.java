package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.websocket.CloudtWebSocketTemplate;
import com.dradanex.boot.websocket.handler.WebSocketMsgPublishable;
import com.dradanex.boot.websocket.support.WebSocketSessionManager;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * WebSocket：示例处理器（/ws/demo）、认证、服务端推送（本服务与经Redis的另一服务）、会话登记
 */
class WebSocketTest {

    @Test
    void handlerAnswersTypedTextAndBinaryMessagesAndAuthMessage() throws Exception {
        try (Client client = new Client()) {
            assertThat(client.ask("hello")).contains("\"msg\":\"消息格式不正确\"");
            assertThat(client.ask("{\"content\":\"x\"}")).contains("\"msg\":\"缺少字符串参数type\"");
            assertThat(client.ask("{\"type\":\"AUTH\"}")).contains("\"msg\":\"认证失败，缺少参数accessToken\"");
            assertThat(client.ask("{\"type\":\"CHAT\",\"content\":\"hi\"}")).contains("\"success\":true", "\"data\":\"匿名：hi\"");
            client.ws.sendBinary(ByteBuffer.wrap(new byte[]{1, 2, 3}), true).join();
            assertThat(client.next()).contains("\"data\":\"收到3字节\"");

            String token = token("ws-alice", 9101L, null);
            assertThat(client.ask("{\"type\":\"AUTH\",\"accessToken\":\"" + token + "\"}")).contains("\"msg\":\"认证成功\"");
            // 处理时当前用户为认证的用户
            assertThat(client.ask("{\"type\":\"CHAT\",\"content\":\"hi\"}")).contains("\"data\":\"ws-alice：hi\"");
        }
    }

    @Test
    void handshakeAuthenticatesByBearerOrAccessTokenHeader() throws Exception {
        try (Client bearer = new Client("Authorization", "Bearer " + token("ws-bob", 9102L, null));
             Client accessToken = new Client("Access-Token", token("ws-bob2", 9103L, null))) {
            assertThat(bearer.ask("{\"type\":\"CHAT\",\"content\":\"hi\"}")).contains("\"data\":\"ws-bob：hi\"");
            assertThat(accessToken.ask("{\"type\":\"CHAT\",\"content\":\"hi\"}")).contains("\"data\":\"ws-bob2：hi\"");
        }
        // 程序的认证服务登录签发的token
        String loggedIn = AuthServer.accessToken(AuthServer.login("login_type=account_pwd&account=alice&password=alice-pwd1&terminal=app"));
        try (Client alice = new Client("Authorization", "Bearer " + loggedIn)) {
            assertThat(alice.ask("{\"type\":\"CHAT\",\"content\":\"hi\"}")).contains("\"data\":\"alice：hi\"");
        }
        // 用户未登录（token下无用户）时拒绝握手
        String unknown = AuthTokens.sign(Map.of("sub", "ws-nobody"), Duration.ofMinutes(5));
        assertThatThrownBy(() -> new Client("Authorization", "Bearer " + unknown)).hasCauseInstanceOf(java.net.http.WebSocketHandshakeException.class);
    }

    @Test
    void pushReachesUserOnThisNodeAndThroughRedisOnAnotherNode() throws Exception {
        try (Client carol = new Client("Authorization", "Bearer " + token("ws-carol", 9104L, null));
             Client anonymous = new Client()) {
            // 本服务：处理器经CloudtWebSocketTemplate推送
            assertThat(anonymous.ask("{\"type\":\"PUSH\",\"to\":\"ws-carol\",\"content\":\"hello\"}")).contains("\"data\":\"已发送\"");
            assertThat(carol.next()).contains("\"data\":\"匿名：hello\"");
            RunningProgram.context().getBean(CloudtWebSocketTemplate.class).sendMsg(new byte[]{7, 7}, "ws-carol");
            assertThat(carol.next()).isEqualTo("binary:2");

            // 用户在本服务无会话时交给WebSocketMsgPublishable，有会话时不发布
            List<String> published = new ArrayList<>();
            CloudtWebSocketTemplate template = new CloudtWebSocketTemplate(new WebSocketMsgPublishable() {
                public void publish(String msg, String... unames) {
                    published.add(String.join(",", unames) + "=" + msg);
                }

                public void publish(byte[] msg, String... unames) {
                    published.add(String.join(",", unames) + "=" + msg.length);
                }
            });
            template.sendMsg(ApiResult.ok("x"), "ws-carol", "ws-elsewhere");
            template.sendMsg(new byte[]{1}, "ws-elsewhere");
            assertThat(carol.next()).contains("\"data\":\"x\"");
            assertThat(published).hasSize(2).allMatch(p -> p.startsWith("ws-elsewhere="));
            assertThat(published.get(0)).contains("\"data\":\"x\"");

            // 另一服务：其发布经Redis（cloudt_websocket）到达本服务的会话。同一JVM中会话登记是共享的静态表，
            // 因此另一实例不订阅，由它发布，只有本实例的订阅者发送给用户
            RunningProgram.withAnotherInstance(second -> {
                second.getBean(WebSocketMsgPublishable.class).publish("{\"data\":\"来自另一服务\"}", "ws-carol");
                second.getBean(WebSocketMsgPublishable.class).publish(new byte[]{1, 2, 3, 4}, "ws-carol");
                assertThat(carol.next()).isEqualTo("{\"data\":\"来自另一服务\"}");
                assertThat(carol.next()).isEqualTo("binary:4");
            }, "--spring.autoconfigure.exclude=com.dradanex.boot.websocket.config.CloudtWebSocketRedisAutoConfiguration");
            assertThat(carol.received.poll(1, TimeUnit.SECONDS)).isNull();
        }
    }

    @Test
    void sessionRegistryListsOnlineUsersAndTheirSessions() throws Exception {
        String token = token("ws-dave", 9105L, "t001");
        try (Client first = new Client("Authorization", "Bearer " + token); Client second = new Client()) {
            // 握手时已认证的会话再以AUTH消息认证，仍是一个会话
            assertThat(first.ask("{\"type\":\"AUTH\",\"accessToken\":\"" + token + "\"}")).contains("认证成功");
            assertThat(second.ask("{\"type\":\"AUTH\",\"accessToken\":\"" + token + "\"}")).contains("认证成功");

            List<WebSocketSessionManager.SessionUser> sessions = WebSocketSessionManager.sessionOfUser("ws-dave");
            assertThat(sessions).hasSize(2).allSatisfy(s -> {
                assertThat(s.getUserId()).isEqualTo(9105L);
                assertThat(s.getTenantCode()).isEqualTo("t001");
                assertThat(s.getCreateTime()).isNotNull();
            });
            assertThat(sessions).extracting(WebSocketSessionManager.SessionUser::getSessionId).doesNotHaveDuplicates();
            assertThat(WebSocketSessionManager.onlineUsers()).contains("ws-dave").doesNotContainAnyElementsOf(
                    sessions.stream().map(WebSocketSessionManager.SessionUser::getSessionId).toList());
            assertThat(WebSocketSessionManager.countSession()).isGreaterThanOrEqualTo(2);
            try (Client anonymous = new Client()) {
                assertThat(anonymous.ask("{\"type\":\"ONLINE\"}")).contains("ws-dave");
                assertThat(WebSocketSessionManager.countSession()).isGreaterThanOrEqualTo(3);
            }
        }
        for (int i = 0; i < 50 && !WebSocketSessionManager.sessionOfUser("ws-dave").isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(WebSocketSessionManager.onlineUsers()).doesNotContain("ws-dave");
    }

    /**
     * 登录后的用户token（用户缓存在token下）
     */
    private static String token(String username, long userId, String tenantCode) {
        String token = AuthTokens.user(username, userId, Duration.ofMinutes(10));
        if (tenantCode != null) {
            GeneralUserDetails user = AuthTokens.userDetails(username, userId);
            SysTenantDTO tenant = new SysTenantDTO();
            tenant.setTenantCode(tenantCode);
            user.getUser().setSysTenantVO(tenant);
            RunningProgram.context().getBean(AuthenticationCache.class).setUserDetail(token, user, Duration.ofMinutes(10));
        }
        return token;
    }

    /**
     * 连接/ws/demo的客户端，收到的文本消息（二进制为binary:长度）按序保存
     */
    private static class Client implements AutoCloseable {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final WebSocket ws;

        Client(String... headers) {
            WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            for (int i = 0; i < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + RunningProgram.port() + "/ws/demo"), new WebSocket.Listener() {
                final StringBuilder text = new StringBuilder();

                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    text.append(data);
                    if (last) {
                        received.add(text.toString());
                        text.setLength(0);
                    }
                    webSocket.request(1);
                    return null;
                }

                @Override
                public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                    received.add("binary:" + data.remaining());
                    webSocket.request(1);
                    return null;
                }
            }).join();
        }

        String ask(String text) {
            ws.sendText(text, true).join();
            return next();
        }

        String next() {
            try {
                String message = received.poll(10, TimeUnit.SECONDS);
                assertThat(message).as("收到消息").isNotNull();
                return message;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
