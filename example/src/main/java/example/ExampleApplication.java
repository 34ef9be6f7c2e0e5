package example;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 示例程序：框架的各部分通过spring.factories加入
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

    public static void main(String[] args) {
        application().run(args);
    }

    /**
     * 构建应用，设置默认属性（部分环境监听器需要该属性源，并会向其中添加属性）
     *
     * @return 应用
     */
    public static SpringApplication application() {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setDefaultProperties(new HashMap<>(Map.of("spring.application.name", "cloudt-example")));
        return application;
    }
}
