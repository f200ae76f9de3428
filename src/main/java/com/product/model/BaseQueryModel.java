package com.product.model;

import lombok.Data;

/*
 * 查询模型基类, 以下为查询控制字段 (见 BeanConstant.QueryField)
 */
@Data
public class BaseQueryModel {

    // 返回字段, 多个用英文逗号分隔
    private String fields;

    // 排序字段, 多个用英文逗号分隔
    private String order_field;

    // 排序方向 asc/desc, 多个用英文逗号分隔
    private String order_direction;

    // 页码, 从1开始
    private Integer page_no;

    // 每页记录数
    private Integer page_size;
}
