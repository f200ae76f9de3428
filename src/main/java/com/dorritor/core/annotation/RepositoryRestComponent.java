/*
 * Runtime-retained type annotation giving a component's access path and the name of its returned
 * collection, both optional.
 */
package com.dorritor.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST 组件: 组件的访问路径与返回数据集合名称
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RepositoryRestComponent {

    String path() default "";

    String collectionResourceRel() default "";
}
