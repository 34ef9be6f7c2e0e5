package example.spi;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 中文问候，首选实现
 */
@Primary
@Component
public class ChineseGreeting implements Greeting {

    @Override
    public String greet(String name) {
        return "你好，" + name;
    }
}
