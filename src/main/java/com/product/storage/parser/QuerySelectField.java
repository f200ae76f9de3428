/*
 * Plain Lombok holder whose getters, setters, equals and hashCode are generated.
 */
package com.product.storage.parser;

import lombok.Data;

/*
 * 查询语句中的字段: 名称, 表别名, 值
 */
@Data
public class QuerySelectField {

    private String fieldName;

    private String aliasName;

    private Object fieldValue;
}
