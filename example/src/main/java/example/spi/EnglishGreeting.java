package example.spi;

import com.dradanex.cloudt.common.annotation.context.spi.SpiInstance;

/**
 * 英文问候，由ServiceLoader加载，用于餐饮行业的租户
 */
@SpiInstance(tags = "catering")
public class EnglishGreeting implements Greeting {

    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}
