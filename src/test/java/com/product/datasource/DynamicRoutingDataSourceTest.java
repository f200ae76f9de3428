/*
 * Checks that DynamicRoutingDataSource hands out connections from the pool named by the router key
 * in DynamicDataSourceContextHolder, and that getJdbcUrl follows the same key. Once the key is
 * cleared, the URL is the default pool's. Two in-memory H2 Hikari pools with different database
 * names let the URL show which pool answered.
 */
package com.product.datasource;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DynamicRoutingDataSourceTest {

    /**
     * Each pool gets its own in-memory database name, so the metadata URL identifies it.
     */
    private final HikariDataSource first = pool("jdbc:h2:mem:routeFirst"), second = pool("jdbc:h2:mem:routeSecond");

    private static HikariDataSource pool(String url) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(url);
        return ds;
    }

    @AfterEach
    void close() {
        // The router key is cleared first so no key set by this test stays on the thread for later
        // tests.
        DynamicDataSourceContextHolder.clearRouterKey();
        first.close();
        second.close();
    }

    // the database the connection reaches, and the URL the routing source reports
    private static String route(DynamicRoutingDataSource routing, String key) throws SQLException {
        DynamicDataSourceContextHolder.setRouterKey(key);
        try (Connection connection = routing.getConnection()) {
            return connection.getMetaData().getURL() + " " + routing.getJdbcUrl();
        }
    }

    @Test
    void connectionsFollowTheRouterKey() throws Exception {
        DynamicRoutingDataSource routing = new DynamicRoutingDataSource();
        routing.setTargetDataSources(Map.of("first", first, "second", second));
        routing.setDefaultTargetDataSource(first);
        // afterPropertiesSet is called by hand because no Spring container manages this instance.
        routing.afterPropertiesSet();

        assertThat(route(routing, "second")).isEqualTo("jdbc:h2:mem:routeSecond jdbc:h2:mem:routeSecond");
        assertThat(route(routing, "first")).isEqualTo("jdbc:h2:mem:routeFirst jdbc:h2:mem:routeFirst");
        // Going back to second after first shows the key is read again for each connection, not
        // fixed at first use.
        assertThat(route(routing, "second")).isEqualTo("jdbc:h2:mem:routeSecond jdbc:h2:mem:routeSecond");
        DynamicDataSourceContextHolder.clearRouterKey();
        assertThat(DynamicDataSourceContextHolder.getRouterKey()).isNull();
        // With no key set, the routing source reports the default target's URL.
        assertThat(routing.getJdbcUrl()).isEqualTo("jdbc:h2:mem:routeFirst");
    }
}
