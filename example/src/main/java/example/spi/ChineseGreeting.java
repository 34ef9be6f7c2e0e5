package example.spi;

import com.dradanex.cloudt.common.annotation.context.spi.SpiInstance;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 中文问候，首选实现，用于零售行业的租户
 */
@Primary
@SpiInstance(tags = "retail")
@Component
public class ChineseGreeting implements Greeting {

    @Override
    public String greet(String name) {
        return "你好，" + name;
    }
}
