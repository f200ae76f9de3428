package com.dorritor.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ModelSensor useing for marking the Entity Bean which linked a table by alias
 * */
@Repeatable(ModelSensors.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModelSensor {

    String tableAlias();

    String tableName();

    String conjunction();

    /**
     * Defaults to an empty array, so an annotation may give only alias, table name and
     * conjunction.
     */
    String[] fields() default {};
}
