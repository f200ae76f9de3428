/*
 * Holds the data source routing key for the current thread. getRouterKey returns null until a key
 * is set, and clearRouterKey removes the entry so the thread no longer carries the key.
 */
package com.product.datasource;

/*
 * 当前线程的数据源路由键
 */
public class DynamicDataSourceContextHolder {

    private static final ThreadLocal<String> routerKeyHolder = new ThreadLocal<>();

    public static String getRouterKey() {
        return routerKeyHolder.get();
    }

    public static void setRouterKey(String routerKey) {
        routerKeyHolder.set(routerKey);
    }

    public static void clearRouterKey() {
        routerKeyHolder.remove();
    }
}
