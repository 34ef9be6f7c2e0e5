package example.redis;

import com.dradanex.boot.redis.common.RedisMessageSubscribe;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 示例Redis消息订阅，保留收到的消息
 */
@Component
public class DemoMessageSubscribe implements RedisMessageSubscribe {
    private static final Logger logger = LoggerFactory.getLogger(DemoMessageSubscribe.class);

    public static final String CHANNEL = "cloudt_example_notice";

    private final List<Serializable> messages = new CopyOnWriteArrayList<>();

    @Override
    public String[] channel() {
        return new String[]{CHANNEL};
    }

    @Override
    public <T extends Serializable> void onMessage(T message, String channel) {
        logger.info("收到{}的消息：{}", channel, message);
        messages.add(message);
    }

    public List<Serializable> getMessages() {
        return messages;
    }
}
