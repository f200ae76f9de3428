/*
 * Tests ServiceMapperImpl's update, query and execute calls on the JdbcTemplate bean named in each
 * call, using a table created on the fly. Statements mix ${...} placeholders, which are
 * substituted into the SQL text, with :name parameters, which are bound. The rows inserted first
 * are read back as maps, as Row beans and through a raw PreparedStatement callback.
 */
package com.dorritor.core.component;

import com.product.util.MapAs;
import com.dorritor.core.CoreTest;

import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

import lombok.Data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

@CoreTest
class ServiceMapperImplTest {

    /**
     * An anonymous subclass made outside Spring; it reaches the database only through the bean
     * name passed with each call.
     */
    private final ServiceMapperImpl mapper = new ServiceMapperImpl() {
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Target bean for the typed query; the columns id and name fill the properties of the same
     * names.
     */
    @Data
    public static class Row {
        private Integer id;
        private String name;
    }

    @Test
    void statementsRunOnTheNamedJdbcTemplateBean() {
        String bean = "JdbcTemplate";
        mapper.onUpdate(bean, "create table if not exists ${table} (id int, name varchar(20))", MapAs.of("table", "mapper_goods"));
        // The table may survive from an earlier run, because it is created only if it does not
        // exist, so it is emptied to keep the insert counts and query results exact.
        mapper.onUpdate(bean, "delete from ${table}", MapAs.of("table", "mapper_goods"));
        String insert = "insert into ${table} (id, name) values (:id, :name)";
        assertThat(mapper.onUpdate(bean, insert, MapAs.of("table", "mapper_goods", "id", 1, "name", "苹果"))).isEqualTo(1);
        assertThat(mapper.onUpdate(bean, insert, MapAs.of("table", "mapper_goods", "id", 2, "name", "梨"))).isEqualTo(1);

        // ${name} is replaced (by "" when absent), :name is bound; a list binds as an IN list
        String select = "select id, name from ${table} where id in (:ids) ${order} ${missing}";
        // List.of(1, 2) binds as two IN values; "order by id desc" puts row 2 (梨) before row 1
        // (苹果); ${missing} has no entry and drops out.
        assertThat(mapper.onQuery(bean, select, MapAs.of("table", "mapper_goods", "ids", List.of(1, 2), "order", "order by id desc")))
                .extracting(r -> r.get("name")).containsExactly("梨", "苹果");
        // The same SQL mapped to Row; one id, and no order clause, gives the single row 1.
        assertThat(mapper.onQuery(bean, select, MapAs.of("table", "mapper_goods", "ids", List.of(1)), Row.class))
                .extracting(Row::getId, Row::getName).containsExactly(tuple(1, "苹果"));
        // The callback gets the statement with :name already bound and runs it itself; count(*)
        // for 梨 is 1.
        Integer count = mapper.onExecute(bean, "select count(*) from ${table} where name = :name", MapAs.of("table", "mapper_goods", "name", "梨"),
                ps -> {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    return rs.getInt(1);
                });
        assertThat(count).isEqualTo(1);

        // The named-parameter template wraps each statement creator it hands out in
        // PreparedStatementCreatorWrapper.
        assertThat(new NamedParameterJdbcTemplateImpl(jdbcTemplate).getPreparedStatementCreator("select :a", new MapSqlParameterSource("a", 1), null))
                .isInstanceOf(PreparedStatementCreatorWrapper.class);
    }
}
