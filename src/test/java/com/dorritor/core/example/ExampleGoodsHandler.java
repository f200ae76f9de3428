/*
 * Keeps goods rows as JSONObjects in an in-memory map keyed by goodsId, standing in for a module's
 * storage. Insert, update and save go through write, which takes either a single row or a "goods"
 * array. Query, view, delete and the data queries go through find, which filters by equality or
 * $in and then pages the result. The map and an AtomicLong sequence are the only state: rows come
 * back in insertion order, and generated ids start at 1.
 */
package com.dorritor.core.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.MapAs;
import com.dorritor.core.service.BaseCompomentHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 示例处理器：商品数据保存在内存中（模块方的存储实现的示例）
 */
@Component
public class ExampleGoodsHandler implements BaseCompomentHandler {

    /**
     * Rows keyed by goodsId; a LinkedHashMap keeps first-insertion order, and replacing an
     * existing key keeps its place.
     */
    private final Map<Long, JSONObject> store = new LinkedHashMap<>();

    /**
     * Next id for rows that arrive without goodsId; the first generated id is 1.
     */
    private final AtomicLong sequence = new AtomicLong(1);

    public String getCollectionName() {
        return "goods";
    }

    public String getKeyfieldName() {
        return "goodsId";
    }

    /**
     * With a "goods" array, each element is stored and the list of keys is returned; otherwise the
     * params are one row and the answer is {goodsId: key}, for example {goodsId: 1} for the first
     * row stored in an empty store.
     */
    private Object write(JSONObject paramsObject, boolean merge) {
        JSONArray rows = paramsObject.getJSONArray(getCollectionName());
        if (rows == null) {
            return MapAs.of(getKeyfieldName(), writeRow(paramsObject, merge));
        }
        List<Long> keys = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            keys.add(writeRow(rows.getJSONObject(i), merge));
        }
        return keys;
    }

    /**
     * A generated key is written back into the row so the stored row carries it. With merge and an
     * existing key, putAll overwrites only the given fields; otherwise the passed JSONObject
     * itself becomes the stored row.
     */
    private Long writeRow(JSONObject row, boolean merge) {
        Long key = row.getLong(getKeyfieldName());
        if (key == null) {
            key = sequence.getAndIncrement();
            row.put(getKeyfieldName(), key);
        }
        if (merge && store.containsKey(key)) {
            store.get(key).putAll(row);
        } else {
            store.put(key, row);
        }
        return key;
    }

    private List<JSONObject> find(JSONObject paramsObject) {
        // A row matches only if every param entry matches it; values are compared as strings, so 1
        // and "1" match, and a null param matches a missing field because both give "null".
        List<JSONObject> rows = store.values().stream().filter(row -> paramsObject.entrySet().stream().allMatch(entry -> {
            if (entry.getKey().equals(BeanConstant.QueryField.PARAMKEY_PAGENO) || entry.getKey().equals(BeanConstant.QueryField.PARAMKEY_PAGESIZE)) {
                return true;
            }
            Object value = entry.getValue();
            // {"$in": [...]} matches when any listed item equals the row's value as a string.
            if (value instanceof Map<?, ?> && ((Map<?, ?>) value).containsKey("$in")) {
                return ((Collection<?>) ((Map<?, ?>) value).get("$in")).stream().anyMatch(item -> String.valueOf(item).equals(String.valueOf(row.get(entry.getKey()))));
            }
            return String.valueOf(value).equals(String.valueOf(row.get(entry.getKey())));
        })).collect(Collectors.toList());
        // pageNo counts from 0 and is 0 when absent; pageSize defaults to the number of matched
        // rows. With pageNo 1 and pageSize 2 over 5 matches, rows 3 and 4 are returned.
        int pageNo = paramsObject.getIntValue(BeanConstant.QueryField.PARAMKEY_PAGENO);
        int pageSize = paramsObject.containsKey(BeanConstant.QueryField.PARAMKEY_PAGESIZE) ? paramsObject.getIntValue(BeanConstant.QueryField.PARAMKEY_PAGESIZE) : rows.size();
        return rows.stream().skip((long) pageNo * pageSize).limit(pageSize).collect(Collectors.toList());
    }

    public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
        return ServiceResponse.buildSuccess(write(paramsObject, false));
    }

    /**
     * Removes every row that find returns, so empty params remove all rows on that page; count is
     * the number removed.
     */
    public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
        List<JSONObject> rows = find(paramsObject);
        rows.forEach(row -> store.remove(row.getLong(getKeyfieldName())));
        return ServiceResponse.buildSuccess(MapAs.of("count", rows.size()));
    }

    public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
        return ServiceResponse.buildSuccess(write(paramsObject, true));
    }

    /**
     * Same as update: fields merge into an existing row.
     */
    public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) {
        return ServiceResponse.buildSuccess(write(paramsObject, true));
    }

    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
        return ServiceResponse.buildSuccess(MapAs.of(getCollectionName(), find(paramsObject)));
    }

    /**
     * First matching row as data, or null data when nothing matches.
     */
    public ServiceResponse view(ServiceSession session, JSONObject paramsObject) {
        return ServiceResponse.buildSuccess(find(paramsObject).stream().findFirst().orElse(null));
    }

    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> clazz) {
        return find(paramsObject).stream().findFirst().map(row -> row.toJavaObject(clazz)).orElse(null);
    }

    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> clazz) {
        // Converts the rows by writing them to JSON text and parsing that text as clazz.
        return JSON.parseArray(JSON.toJSONString(find(paramsObject)), clazz);
    }

    /**
     * Runs without a session and answers the first match as an ExampleGoods.
     */
    public Object viewWithBean(JSONObject paramsObject) {
        return dataQueryFirst(null, paramsObject, ExampleGoods.class);
    }
}
