package com.dradanex.boot.spi.common;

import com.dradanex.boot.spi.strategy.DefaultInstanceStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SPI服务接口标识注解.
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpiService {

    /**
     * SPI 服务对应的接口Bean名称，默认为{接口全类名}SpiService
     *
     * @return Bean名称
     */
    String beanName() default "";

    /**
     * 首要的SPI实例标记，在存在多个实例的情况下，优先选择第一个具备优先标记标签的SPI实例执行.
     *
     * <ul>
     *     <li>若未指定值，将优先寻找标注了{@code @Primary}注解的实例.</li>
     *     <li>若存在多个由{@code @Primary}或{@code @Order}指定的主要实例时，将以第一个发现的为准【无明确顺序】.</li>
     * </ul>
     *
     * @return primary 标签
     * @see InstanceStrategy
     */
    String[] primary() default {};

    /**
     * 首要的SPI实例，在存在多个实例的情况下，优先选择第一个在列表中的SPI实例执行.
     *
     * <ul>
     *     <li>若未指定值，将优先寻找标注了{@code @Primary}注解的实例.</li>
     *     <li>若存在多个由{@code @Primary}或{@code @Order}指定的主要实例时，将以第一个发现的为准【无明确顺序】.</li>
     * </ul>
     *
     * @return primary 标签
     * @see InstanceStrategy
     */
    Class<?>[] primaryClass() default {};

    /**
     * 标记的首要SPI实例是否唯一，如为{@code true}，将忽略普通标记,未标记的实例则无法被使用.
     *
     * @return 是否唯一
     */
    boolean primaryUnique() default true;

    /**
     * 首要的SPI实例标记是否必须，如果必須却未找到则会直接抛出异常.
     *
     * @return 是否必须
     */
    boolean primaryRequired() default false;

    /**
     * 如SPI服务基础接口对象调用时未发现有效的实例，是否抛出异常
     * <p>
     *     注意：此对象为空代表实例对象不存在，与NPE有区别，无特殊要求不建议使用此选项，否则很容异造成异常
     * </p>
     *
     * @return true-抛出异常 false（默认）-不抛出异常
     */
    boolean throwExceptionOnNoInstance() default false;

    /**
     * SPI实例化处理策略类.
     *
     * @return 实例策略类
     */
    Class<? extends InstanceStrategy> instanceStrategy() default DefaultInstanceStrategy.class;

    /**
     * SPI实例化处理策略Bean名称.
     * <ul>
     *     <li>
     *         在 {@link #instanceStrategy()} 为从Spring Bean中获取Bean则以此配置为准，从Spring容器中获取对应Bean（策略类型需一致）作为策略.
     *     </li>
     * </ul>
     * @return 策略Bean名称
     */
    String instanceStrategyName() default "";
}
