/*
 * Holds one shared registry that maps classes to BeanDeserializer instances. get returns null for
 * an unregistered class, and put replaces any earlier entry for the same class.
 */
package com.dorritor.core.deserializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局反序列化登记: 类 -> BeanDeserializer
 */
public class DeserializerConfig {

    private static final DeserializerConfig globalInstance = new DeserializerConfig();

    /**
     * ConcurrentHashMap lets lookups and registrations come from different threads, and it rejects
     * null keys and values.
     */
    private final Map<Class<?>, BeanDeserializer> deserializers = new ConcurrentHashMap<>();

    public static DeserializerConfig getGlobalInstance() {
        return globalInstance;
    }

    public BeanDeserializer get(Class<?> clazz) {
        return deserializers.get(clazz);
    }

    public void put(Class<?> clazz, BeanDeserializer deserializer) {
        deserializers.put(clazz, deserializer);
    }
}
