package com.dradanex.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

/**
 * 容器启动前访问上下文
 */
class SpringContextHolderTest {

    @Test
    void clearErrorBeforeStart() {
        assertThat(SpringContextHolder.initialized()).isFalse();
        assertThatThrownBy(() -> SpringContextHolder.getBean(String.class))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("请先设置applicationContext.");
        assertThatThrownBy(SpringContextHolder::getMainClass).hasMessage("请先设置springApplication.");
    }
}
