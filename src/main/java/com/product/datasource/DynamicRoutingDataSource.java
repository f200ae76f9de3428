/*
 * Routes each connection request to one of several target data sources, picked by the key read
 * from DynamicDataSourceContextHolder at call time. Spring's AbstractRoutingDataSource calls
 * determineCurrentLookupKey to choose the target. The getConnection overrides log the key and the
 * target's JDBC URL, then delegate to the superclass.
 */
package com.product.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/*定义一个数据源来处理数据库路由
 * 重写AbstractRoutingDataSource中的determineCurrentLookupKey()方法，
 * 确定获取数据源时的key。
 */
public class DynamicRoutingDataSource extends AbstractRoutingDataSource {

    private static final Logger log = LoggerFactory.getLogger(DynamicRoutingDataSource.class);

    /**
     * 返回当前数据源的JDBC URL，未知类型的数据源返回空字符串
     */
    public String getJdbcUrl() {
        // 获取当前数据源
        DataSource ds = determineTargetDataSource();
        // Hikari and Druid expose the URL through different getters; a null target or any other
        // pool type falls through to the empty string.
        if (ds instanceof HikariDataSource) {
            return ((HikariDataSource) ds).getJdbcUrl();
        } else if (ds instanceof DruidDataSource) {
            return ((DruidDataSource) ds).getUrl();
        }
        return "";
    }

    @Override
    protected Object determineCurrentLookupKey() {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        log.info("当前数据源是：{}", dataSourceName);
        // The superclass looks this key up among the configured target data sources.
        return DynamicDataSourceContextHolder.getRouterKey();
    }

    @Override
    public Connection getConnection() throws SQLException {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        // getJdbcUrl resolves the target again just for this log line, so each call also triggers
        // a determineCurrentLookupKey log entry.
        log.info("当前数据源是：{} getConnection() jdbcURL:{}", dataSourceName, getJdbcUrl());
        // 调用父类获取连接
        return super.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        String dataSourceName = DynamicDataSourceContextHolder.getRouterKey();
        // The password is replaced by a fixed mask so it never reaches the log.
        log.info("当前数据源是：{} getConnection({},{})  jdbcURL:{}", dataSourceName, username, "******", getJdbcUrl());
        return super.getConnection(username, password);
    }
}
