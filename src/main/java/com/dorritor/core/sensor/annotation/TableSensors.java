/*
 * Lets @TableSensor repeat on one type: the compiler gathers the repeated annotations into value,
 * and reading them goes through this container.
 */
package com.dorritor.core.sensor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @TableSensors container of repeated @TableSensor
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableSensors {

    TableSensor[] value();
}
