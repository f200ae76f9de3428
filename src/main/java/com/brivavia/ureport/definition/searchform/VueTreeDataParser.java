/*
 * Turns flat rows with code, label and parent columns into a nested treeselect option list. The
 * first pass collects every code so the second pass can tell whether a parent exists. The second
 * pass builds {id, label} nodes and files each one under the roots or under its parent's bucket.
 * The third pass attaches each bucket as the children of its node, and only the roots are
 * returned.
 */
package com.brivavia.ureport.definition.searchform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 扁平行数据转为treeselect的options：{id, label, children}
 */
public class VueTreeDataParser {

    public static Object buildTreeData(List<Map<String, Object>> dataList, String codeField, String labelField, String parentField) {
        Set<String> codes = new HashSet<>();
        for (Map<String, Object> row : dataList) {
            // A null code becomes an empty string through Objects.toString, which is the same key
            // form used for parent values.
            codes.add(Objects.toString(row.get(codeField), ""));
        }
        List<Map<String, Object>> roots = new ArrayList<>();
        List<Map<String, Object>> nodes = new ArrayList<>();
        Map<String, List<Map<String, Object>>> childrenMap = new HashMap<>();
        for (Map<String, Object> row : dataList) {
            String code = Objects.toString(row.get(codeField), "");
            String parent = Objects.toString(row.get(parentField), "");
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", row.get(codeField));
            node.put("label", row.get(labelField));
            nodes.add(node);
            // 根节点：无上级、上级即自身（code与parent同一字段）或上级不在数据中
            if (StringUtils.isBlank(parent) || parent.equals(code) || !codes.contains(parent)) {
                roots.add(node);
            } else {
                // Example: rows A with a blank parent and B with parent A give roots [A] and
                // childrenMap {A: [B]}.
                childrenMap.computeIfAbsent(parent, k -> new ArrayList<>()).add(node);
            }
        }
        for (Map<String, Object> node : nodes) {
            // The lookup uses the stringified id so that it matches the parent strings. Nodes
            // sharing a duplicate code all get the same children list, and a leaf gets no children
            // key at all.
            List<Map<String, Object>> children = childrenMap.get(Objects.toString(node.get("id"), ""));
            if (children != null) {
                node.put("children", children);
            }
        }
        return roots;
    }
}
