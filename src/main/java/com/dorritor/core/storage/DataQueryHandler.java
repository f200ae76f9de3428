package com.dorritor.core.storage;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

/*
 * 存储查询处理
 */
public interface DataQueryHandler {

    <T> List<T> select(Query query, Class<T> clazz, String collectionName, int type);
}
