/*
 * Extension-point query that returns rows as maps, or only the first result; isLoose is passed on
 * to the implementation.
 */
package com.dorritor.core.service;

import java.util.List;
import java.util.Map;

/**
 * 扩展点查询
 */
public interface ServiceQuery {

    List<Map<String, Object>> query(Map<String, Object> paramsMap, boolean isLoose);

    <T> T queryFirst(Map<String, Object> paramsMap, boolean isLoose);
}
