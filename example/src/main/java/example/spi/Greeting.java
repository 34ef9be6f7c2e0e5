package example.spi;

/**
 * 示例SPI：问候语
 */
public interface Greeting {

    String greet(String name);
}
