package example.spi;

/**
 * 英文问候，由ServiceLoader加载
 */
public class EnglishGreeting implements Greeting {

    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}
