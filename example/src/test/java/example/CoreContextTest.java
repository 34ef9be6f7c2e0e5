package example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.context.TenantOrgContext;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import example.service.DemoTaskService;
import example.web.DemoController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 上下文、启动信息、事件与异步、线程池上下文传递
 */
@ExtendWith(OutputCaptureExtension.class)
class CoreContextTest {

    @Test
    void springContextAfterStart() {
        ConfigurableApplicationContext context = RunningProgram.context();
        assertThat(SpringContextHolder.initialized()).isTrue();
        assertThat(SpringContextHolder.getBean(DemoController.class)).isSameAs(context.getBean(DemoController.class));
        assertThat(SpringContextHolder.getProperty("spring.application.name")).isEqualTo("cloudt-example");
        assertThat(SpringContextHolder.getMainClass()).isEqualTo(ExampleApplication.class);
        assertThat(SpringContextHolder.getWebServerUrl()).endsWith(":" + RunningProgram.port());
    }

    @Test
    void beansNamedByQualifiedClassName() {
        ConfigurableApplicationContext context = RunningProgram.context();
        assertThat(context.containsBean(DemoController.class.getName())).isTrue();
        assertThat(context.containsBean("demoController")).isFalse();
    }

    @Test
    void startupSummaryLogged() {
        assertThat(RunningProgram.startupOutput())
                .containsPattern("系统启动完成，耗时：\\d+s！")
                .contains("可访问RestFul API：http://")
                .contains(":" + RunningProgram.port() + "/doc.html");
    }

    @Test
    void asyncAndListenerErrorsAreLogged(CapturedOutput output) throws Exception {
        ConfigurableApplicationContext context = RunningProgram.context();
        context.getBean(DemoTaskService.class).importOrders("orders.csv");

        context.addApplicationListener((ApplicationListener<DemoEvent>) event -> {
            throw new IllegalStateException("监听处理失败");
        });
        context.publishEvent(new DemoEvent(this));

        for (int i = 0; i < 50 && !output.getOut().contains("异步线程【"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(output.getOut())
                .contains("异步线程【example.service.DemoTaskService.importOrders】执行异常")
                .contains("不支持的文件：orders.csv")
                .contains("监听处理失败");
    }

    @Test
    void tenantContextCallsSpi() throws Exception {
        RunningProgram.context();
        SysTenantDTO tenant = new SysTenantDTO();
        tenant.setTenantCode("t001");
        // SPI在TenantContextHolder初始化时异步加载
        for (int i = 0; i < 50 && RecordingTenantContextSpi.EVENTS.isEmpty(); i++) {
            TenantContextHolder.setCurrentTenant(tenant);
            TenantContextHolder.clearCurrentTenant();
            TimeUnit.MILLISECONDS.sleep(100);
        }
        RecordingTenantContextSpi.EVENTS.clear();

        TenantContextHolder.setCurrentTenant(tenant);
        assertThat(TenantContextHolder.getCurrentTenant()).isSameAs(tenant);
        TenantContextHolder.clearCurrentTenant();
        TenantContextHolder.clearCurrentTenant();
        assertThat(TenantContextHolder.getCurrentTenant()).isNull();
        assertThat(RecordingTenantContextSpi.EVENTS).containsExactly("set:t001", "clear:t001");

        TenantOrgContext.setTenantOrgId(9L);
        assertThat(TenantOrgContext.getTenantOrg()).isEqualTo(9L);
        TenantOrgContext.cleaTenantOrgId();
        assertThat(TenantOrgContext.getTenantOrg()).isNull();
    }

    @Test
    void executorContextHandedToPoolThreads(CapturedOutput output) throws Exception {
        RunningProgram.context();
        ThreadPoolExecutor pool = ThreadPoolHolder.createThreadPool("test-core-");
        ExecutorContextHolder.ExecutorContext parent = ExecutorContextHolder.create(ExecutorContextHolder.Source.MQ, null, false);
        try {
            CompletableFuture<ExecutorContextHolder.ExecutorContext> inPool = new CompletableFuture<>();
            pool.execute(() -> {
                LoggerFactory.getLogger(CoreContextTest.class).info("池中任务执行");
                inPool.complete(ExecutorContextHolder.get());
            });
            // 池中线程以异步线程为来源，上级为提交任务时的上下文
            ExecutorContextHolder.ExecutorContext context = inPool.get(10, TimeUnit.SECONDS);
            assertThat(context.getSource()).isEqualTo(ExecutorContextHolder.Source.SYNC);
            assertThat(context.getParent()).isSameAs(parent);
            assertThat(output.getOut()).containsPattern("INFO \\[SYNC\\].*池中任务执行");

            // 任务结束后清除池中线程的上下文，不影响下一个任务
            CompletableFuture<ExecutorContextHolder.ExecutorContext> after = new CompletableFuture<>();
            ExecutorContextHolder.clear();
            pool.execute(() -> after.complete(ExecutorContextHolder.get()));
            assertThat(after.get(10, TimeUnit.SECONDS).getParent()).isNull();
        } finally {
            ExecutorContextHolder.clear();
        }
    }

    static class DemoEvent extends ApplicationEvent {
        DemoEvent(Object source) {
            super(source);
        }
    }
}
