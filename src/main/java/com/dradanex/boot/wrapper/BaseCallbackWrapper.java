package com.dradanex.boot.wrapper;

import java.util.function.Supplier;

public interface BaseCallbackWrapper {
    /**
     * 将supplier返回执行结果进行封装
     *
     * @param supplier 执行结果提供者
     * @param <R>      执行结果数据类型
     * @param <T>      参数方法参数值类型
     * @return 封装后的执行结果
     */
    <R, T> R apply(Supplier<R> supplier, T param) ;
}
