/*
 * A HashMap whose equals compares rows by content digest. getString serializes a map to JSON with
 * its keys in sorted order, getHashKey turns that text into a keyed MD5 digest, and equals treats
 * any Map with the same digest as equal; hashCode stays HashMap's.
 */
package com.product.model;

import com.alibaba.fastjson.JSON;
import com.product.util.MD5Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 * 行数据Map，按Key排序后计算摘要来比较内容是否相同
 */
public class RowMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 7913041211711310162L;

    protected String getString(Map<String, Object> dataMap) {
        // 读取Key
        Set<String> keySet = dataMap.keySet();
        // 保证顺序
        SortedSet<String> sortedSet = new TreeSet<String>();
        for (String keyName : keySet) {
            sortedSet.add(keyName);
        }
        // The LinkedHashMap keeps the sorted order, so equal contents give the same JSON
        // regardless of HashMap iteration order, e.g. {b=2, a=1} becomes {"a":1,"b":2}.
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
        for (String keyName : sortedSet) {
            resultMap.put(keyName, dataMap.get(keyName));
        }
        return JSON.toJSONString(resultMap);
    }

    protected String getHashKey(Map<String, Object> dataMap) {
        String value = getString(dataMap);
        String sign = MD5Util.getInstance().getKeyedDigest(value, "samplekey", "MD5", "UTF-8");
        return sign;
    }

    @Override
    public boolean equals(Object value) {
        if (value == null) {
            return false;
        }
        if (this == value) {
            return true;
        }
        // The cast is unchecked, so any Map qualifies; a matching digest makes it equal even when
        // it is not a RowMap.
        if (value instanceof Map<?, ?> && getHashKey((Map<String, Object>) value).equals(getHashKey(this))) {
            return true;
        }

        // When the digests differ, HashMap's entry-by-entry comparison decides.
        return super.equals(value);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
