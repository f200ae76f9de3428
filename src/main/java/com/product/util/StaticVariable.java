/*
 * Reads a configuration property from the Spring environment, or returns null before the context
 * exists.
 */
package com.product.util;

/*
 * 读取应用配置项 (无 Spring 上下文时为 null)
 */
public class StaticVariable {

    public static Object get(String key) {
        if (SpringContext.getContext() == null) {
            return null;
        }
        return SpringContext.getContext().getEnvironment().getProperty(key);
    }
}
