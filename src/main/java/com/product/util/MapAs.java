/*
 * Builds mutable, insertion-ordered maps from key-value argument pairs. Each overload passes its
 * arguments to build as one flat array. Unlike Map.of, null keys and values are accepted, and a
 * repeated key keeps its last value at its first position.
 */
package com.product.util;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * 按参数顺序构造可修改的 Map (LinkedHashMap, 允许 null)
 */
public class MapAs {

    public static <K, V> Map<K, V> of(K k1, V v1) {
        return build(k1, v1);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        return build(k1, v1, k2, v2);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return build(k1, v1, k2, v2, k3, v3);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        return build(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        return build(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8) {
        return build(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7, k8, v8);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8, K k9, V v9) {
        return build(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7, k8, v8, k9, v9);
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> build(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Even indexes are keys and the following odd index is the value. Example: of("a", 1,
            // "b", 2) builds {a=1, b=2}. The array always has even length because only the
            // overloads call build.
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
