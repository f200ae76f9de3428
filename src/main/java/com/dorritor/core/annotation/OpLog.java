package com.dorritor.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志: 标记需要记录操作日志的模型
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OpLog {

    // 是否记录
    boolean required() default true;

    // 数据主键属性
    String idKey() default "id";

    // 业务识别键属性
    String[] businessKeys() default {};

    // 内容键属性
    String[] contentKeys() default {};

    // 终端号属性
    String terminalName() default "";

    // 表名
    String collectionName() default "";
}
