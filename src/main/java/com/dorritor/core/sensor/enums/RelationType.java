/*
 * There is a single relation, in, which is also TableSensor's default.
 */
package com.dorritor.core.sensor.enums;

/*
 * 关联表与查询集合的关联方式
 */
public enum RelationType {
    in
}
