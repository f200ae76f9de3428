/*
 * A NamedParameterJdbcTemplate that wraps each prepared statement creator it builds in
 * PreparedStatementCreatorWrapper. Statements executed through this template therefore pass
 * through that wrapper.
 */
package com.dorritor.core.component;

import java.util.function.Consumer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * 命名参数模版: 语句创建器包装为 PreparedStatementCreatorWrapper
 */
public class NamedParameterJdbcTemplateImpl extends NamedParameterJdbcTemplate {

    public NamedParameterJdbcTemplateImpl(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
    }

    // 两参数的 getPreparedStatementCreator 也经由此方法
    @Override
    protected PreparedStatementCreator getPreparedStatementCreator(String sql, SqlParameterSource paramSource,
            Consumer<PreparedStatementCreatorFactory> customizer) {
        // Spring first parses the named SQL and builds its creator. The wrapper receives that
        // built creator rather than the raw SQL and parameters.
        return new PreparedStatementCreatorWrapper(super.getPreparedStatementCreator(sql, paramSource, customizer));
    }
}
