/*
 * A two-level map keyed by row and then by column name. Both levels are LinkedHashMaps, so rows,
 * and the columns within each row, iterate in first-insertion order.
 */
package com.dorritor.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 二维表: 行键 -> (列名 -> 值), 保持插入顺序
 */
public class MapTable<R, V> {

    private final Map<R, Map<String, V>> rows = new LinkedHashMap<>();

    public Set<R> keySet() {
        return rows.keySet();
    }

    public boolean containsKey(Object rowKey) {
        return rows.containsKey(rowKey);
    }

    public V get(R rowKey, String columnKey) {
        Map<String, V> row = rows.get(rowKey);
        // Returns null both for a missing row and for a missing column in an existing row.
        return row == null ? null : row.get(columnKey);
    }

    public void put(R rowKey, String columnKey, V value) {
        // The row map is created on the first put for that row key; later puts to the same cell
        // overwrite it.
        rows.computeIfAbsent(rowKey, key -> new LinkedHashMap<>()).put(columnKey, value);
    }
}
