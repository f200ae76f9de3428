/*
 * Turns a JSON parameter object into a list of criteria for a bean class, then merges a criteria
 * list into a query.
 */
package com.product.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/*
 * 请求参数转为查询条件
 */
public interface QueryConvertHandler {

    List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass);

    Query baseCreateQuery(Query query, List<Criteria> criteriaList);
}
