package com.dorritor.core.sensor.query.builder;

import com.dorritor.core.sensor.enums.RelationType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/*
 * 一个 @TableSensor 关联表的查询: 条件与生成的子查询
 */
@Data
public class TableItemQueryModel {

    private String tableName;

    private String relationField;

    private String joinField;

    private List<String> fields;

    private RelationType relationType;

    // 字段名 -> 条件值
    private Map<String, Object> conditions = new LinkedHashMap<>();

    // SELECT joinField FROM tableName WHERE ..., 无条件时为空串
    private String tableWhere;
}
