/*
 * getTargetSQL delegates to ParserUtils.parseNameHolder. An absent parameter leaves nothing in
 * place of its token, and an unclosed "${" keeps the rest of the text unchanged.
 */
package com.dorritor.core.component;

import com.dorritor.core.util.ParserUtils;

import java.util.Map;

/**
 * SQL 语句解析: ${name} 替换为参数值, :name 占位符留给命名参数模版
 */
public class StatementParserHandler {

    protected String getTargetSQL(String statement, Map<String, Object> paramsMap) {
        return ParserUtils.parseNameHolder("${", "}", statement, paramsMap);
    }
}
