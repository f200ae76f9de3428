/*
 * Turns conditions on fields of related tables into SQL subqueries, and the calls run in order.
 * onParseByClazz reads the class's @TableSensor annotations into one item each. onWhere then
 * stores a condition on every item that lists the field. onCombine renders each item's conditions
 * as a SELECT of its join field. checkIsRealtionField reports whether any item lists a given
 * field.
 */
package com.product.query;

import com.dorritor.core.sensor.annotation.TableSensor;
import com.dorritor.core.sensor.query.builder.TableItemQueryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/*
 * 按 @TableSensor 把关联表字段的条件组合为子查询
 */
public class RelationTableQueryModel {

    // 构造参数, 按调用方传入保存, 本类不使用
    private boolean flagA;
    private boolean flagB;

    private List<TableItemQueryModel> itemList = new ArrayList<>();

    public RelationTableQueryModel(boolean flagA, boolean flagB) {
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public void onParseByClazz(Class<?> clazz) {
        // Clearing first means that parsing another class replaces the items and drops conditions
        // already collected.
        itemList.clear();
        // getAnnotationsByType also unpacks the TableSensors container, so each repeated
        // annotation gives its own item.
        for (TableSensor sensor : clazz.getAnnotationsByType(TableSensor.class)) {
            TableItemQueryModel item = new TableItemQueryModel();
            item.setTableName(sensor.tableName());
            item.setRelationField(sensor.relationField());
            item.setJoinField(sensor.joinField());
            item.setFields(Arrays.asList(sensor.fields()));
            item.setRelationType(sensor.relationType());
            itemList.add(item);
        }
    }

    public boolean checkIsRealtionField(String fieldName) {
        return itemList.stream().anyMatch(item -> item.getFields().contains(fieldName));
    }

    public void onWhere(String fieldName, Object fieldValue) {
        for (TableItemQueryModel item : itemList) {
            if (item.getFields().contains(fieldName)) {
                // A field listed by several items is added to each of them. A second onWhere for
                // the same field overwrites the earlier value.
                item.getConditions().put(fieldName, fieldValue);
            }
        }
    }

    public void onCombine() {
        for (TableItemQueryModel item : itemList) {
            if (item.getConditions().isEmpty()) {
                // Items without conditions get an empty where string instead of a subquery.
                item.setTableWhere("");
                continue;
            }
            List<String> whereList = new ArrayList<>();
            for (Map.Entry<String, Object> entry : item.getConditions().entrySet()) {
                // 列表条件 (Criteria.in) 在查询中为 {$in: [...]}
                Object value = entry.getValue() instanceof Map<?, ?> operators && operators.containsKey("$in") ? operators.get("$in") : entry.getValue();
                // Example: {$in: [1, 2]} arrives here as the list [1, 2]. Any other map is not
                // unwrapped and is quoted whole through String.valueOf.
                if (value instanceof Collection<?> values) {
                    String inValues = values.stream().map(RelationTableQueryModel::quote).collect(Collectors.joining(","));
                    // Example: status with [1, 2] gives status IN ('1','2'), and a scalar 5 gives
                    // status = '5'.
                    whereList.add(String.format("%1$s IN (%2$s)", entry.getKey(), inValues));
                } else {
                    whereList.add(String.format("%1$s = %2$s", entry.getKey(), quote(value)));
                }
            }
            // Conditions are joined with AND, and field and table names go in unquoted. Example:
            // join field code and table t give SELECT code FROM t WHERE status = '5'.
            item.setTableWhere(String.format("SELECT %1$s FROM %2$s WHERE %3$s", item.getJoinField(), item.getTableName(), String.join(" AND ", whereList)));
        }
    }

    public List<TableItemQueryModel> getItemList() {
        return itemList;
    }

    private static String quote(Object value) {
        // Every value becomes a single-quoted literal with embedded single quotes doubled; a null
        // value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
