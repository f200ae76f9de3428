/*
 * Runtime-retained method annotation carrying the REST path, result collection name, note, sample
 * parameters, a report flag and response model classes. Every element has a default, so a bare
 * @RestComponent is valid.
 */
package com.dorritor.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST 组件方法: 路径, 返回数据集合名称, 说明, 参数示例, 是否报表, 返回模型
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestComponent {

    String path() default "";

    String rel() default "";

    String note() default "";

    String paramsSample() default "";

    boolean isReport() default false;

    Class<?>[] responseModels() default {};
}
