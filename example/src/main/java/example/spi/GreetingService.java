package example.spi;

import com.dradanex.boot.spi.common.BaseSpiService;

/**
 * 问候语服务，由框架生成代理，调用选中的{@link Greeting}实现
 */
public interface GreetingService extends BaseSpiService<Greeting>, Greeting {
}
