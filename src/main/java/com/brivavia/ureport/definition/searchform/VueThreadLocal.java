/*
 * Keeps, for each thread, the Vue data object of the search form being rendered, with dotted names
 * stored as nested maps. getParent walks or creates the intermediate maps, and getKey takes the
 * last segment. clear removes the thread's map, so the next access starts a new empty one.
 */
package com.brivavia.ureport.definition.searchform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 当前线程正在渲染的查询表单的Vue data
 */
public class VueThreadLocal {
    private static final ThreadLocal<Map<String, Object>> VUE_DATA = ThreadLocal.withInitial(LinkedHashMap::new);

    /**
     * 多选组件的model：未有时放入空列表
     */
    public static void addVueVariable(String name) {
        // putIfAbsent keeps a model that is already set, so registering the same multi-select
        // twice leaves its value untouched.
        getParent(name).putIfAbsent(getKey(name), new ArrayList<>());
    }

    public static void addVueVariable(String name, Object value) {
        getParent(name).put(getKey(name), value);
    }

    public static Map<String, Object> getVueData() {
        return VUE_DATA.get();
    }

    public static void clear() {
        VUE_DATA.remove();
    }

    // "x.value" -> x: {value: ...}
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParent(String name) {
        Map<String, Object> map = VUE_DATA.get();
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            // If a segment already holds a value that is not a map, this cast throws
            // ClassCastException.
            map = (Map<String, Object>) map.computeIfAbsent(parts[i], k -> new LinkedHashMap<String, Object>());
        }
        return map;
    }

    private static String getKey(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
