/*
 * The kinds of data operation, plus All, None and afterQuery.
 */
package com.product.service;

/*
 * 数据操作类型
 */
public enum OperationFlag {
    Insert,
    Update,
    Delete,
    All,
    None,
    afterQuery
}
