/*
 * Adds bean-to-JSON conversion to fastjson's inherited cast helpers. A value is serialized to a
 * fastjson tree and then rebuilt, with each map entry passed through a ValueFilter. Entries the
 * filter turns into null are dropped. toJSON uses this to remove the paging and ordering query
 * keys.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.product.model.BeanConstant;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/*
 * fastjson TypeUtils (castTo* 等) 加上 Bean 转 JSON 的方法
 */
public class TypeUtils extends com.alibaba.fastjson.util.TypeUtils {

    // 查询控制字段, 新增/修改/删除时不传
    private static final Set<String> QUERY_FIELDS = Set.of(
            BeanConstant.QueryField.PARAMKEY_FIELDS,
            BeanConstant.QueryField.PARAMKEY_ORDERFLD,
            BeanConstant.QueryField.PARAMKEY_ORDERDIR,
            BeanConstant.QueryField.PARAMKEY_PAGENO,
            BeanConstant.QueryField.PARAMKEY_PAGESIZE);

    /**
     * Bean 转 JSONObject, List 转 JSONArray, 不含 null 值; keepQueryFields 为 false 时去掉查询控制字段
     */
    public static Object toJSON(Object javaObject, boolean keepQueryFields) {
        // When keepQueryFields is false, every key in QUERY_FIELDS maps to null and is removed at
        // any nesting depth, so a bean with name "a" plus a page-number field yields {"name":"a"}.
        return filter(javaObject, (object, name, value) -> keepQueryFields || !QUERY_FIELDS.contains(name) ? value : null);
    }

    public static JSONObject toJSONObj(Object javaObject, boolean keepQueryFields) {
        // The cast only holds when the input serializes to a map; a list or scalar input fails
        // here.
        return (JSONObject) toJSON(javaObject, keepQueryFields);
    }

    /**
     * 转为 JSON 并对每个属性执行 filter, filter 返回 null 的属性去掉
     */
    public static Object filter(Object object, ValueFilter filter) {
        // JSON.toJSON runs first so apply only has to handle maps, collections and plain values.
        return apply(JSON.toJSON(object), filter);
    }

    private static Object apply(Object json, ValueFilter filter) {
        if (json instanceof Map<?, ?> map) {
            // The true flag keeps insertion order, so output keys follow the source order.
            JSONObject response = new JSONObject(true);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String name = String.valueOf(entry.getKey());
                Object value = filter.process(map, name, entry.getValue());
                // Entries that were null in the source are dropped here too, as well as those the
                // filter nulls.
                if (value != null) {
                    response.put(name, apply(value, filter));
                }
            }
            return response;
        }
        if (json instanceof Collection<?> collection) {
            JSONArray response = new JSONArray();
            for (Object item : collection) {
                // Elements are not filtered by name, but their contents are, and null elements
                // stay in the array.
                response.add(apply(item, filter));
            }
            return response;
        }
        // Scalars come back unchanged.
        return json;
    }
}
