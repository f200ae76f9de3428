package com.dorritor.core.sensor.annotation;

import com.dorritor.core.sensor.enums.RelationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @TableSensor marks the Entity Bean whose query may name fields of a related table:
 * relationField of the queried collection is matched against joinField of tableName
 */
@Repeatable(TableSensors.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableSensor {

    String tableName();

    String relationField();

    String joinField();

    String[] fields();

    RelationType relationType() default RelationType.in;
}
