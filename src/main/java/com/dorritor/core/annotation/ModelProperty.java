/*
 * Runtime-retained annotation for a model field or method parameter that carries a default value,
 * a note and a required flag, each of them optional.
 */
package com.dorritor.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模型属性/方法参数说明: 缺省值, 说明, 是否必填
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ModelProperty {

    String value() default "";

    String note() default "";

    boolean required() default false;
}
