/*
 * Checks how QuerySelectBeanExtractor rewrites a MongoDB-style Query for SQL storage, driven by a
 * model class's sensor annotations. ModelSensor fields get their table alias, the main table's
 * fields get TA, and the tables of the sensors used are inner-joined into the returned table text.
 * TableSensor conditions are moved out into a $in on the relation field whose value is #{SELECT
 * ...} subquery text. exchangeQuery returns the table text and the query to run as one map entry.
 */
package com.product.storage.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.dorritor.core.annotation.ModelSensor;
import com.dorritor.core.component.CustomQueryConvert;
import com.dorritor.core.sensor.annotation.TableSensor;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.data.mongodb.core.query.Criteria.where;

class QuerySelectBeanExtractorTest {

    /**
     * Two joined tables: brand as B supplies brandName, and supplier as S supplies supplierName.
     */
    @ModelSensor(tableAlias = "B", tableName = "brand", conjunction = "TA.brandId = B.brandId", fields = {"brandName"})
    @ModelSensor(tableAlias = "S", tableName = "supplier", conjunction = "TA.supplierId = S.supplierId", fields = {"supplierName"})
    static class SensorGoods {
    }

    /**
     * A brand condition is answered as brandId IN (SELECT id FROM brand ...), and a supplier
     * condition the same way through supplierId.
     */
    @TableSensor(tableName = "brand", relationField = "brandId", joinField = "id", fields = {"brandName", "brandType"})
    @TableSensor(tableName = "supplier", relationField = "supplierId", joinField = "id", fields = {"supplierName"})
    static class RelatedGoods {
    }

    static class PlainGoods {
    }

    /**
     * The extractor receives the same query that exchangeQuery is given. orElseThrow turns an
     * empty answer into a test failure.
     */
    private static Map.Entry<String, Query> exchange(Class<?> clazz, Query query) {
        return new QuerySelectBeanExtractor<>("goods", query, "", clazz).exchangeQuery("goods", query).orElseThrow();
    }

    // the query as StorageQuery builds it from a caller's conditions
    private static Query converted(String json) {
        // Parsing with OrderedField keeps the JSON key order, so the order of conditions in the
        // expected JSON is stable.
        CustomQueryConvert convert = new CustomQueryConvert();
        return convert.baseCreateQuery(new Query(), convert.onConvert(JSON.parseObject(json, Feature.OrderedField), Map.of(), Object.class));
    }

    @Test
    void modelSensorFieldsAreAliasedAndTheirTablesJoined() {
        // Only brandName belongs to a sensor, so only brand is joined. Conditions, projection and
        // sort are all prefixed, while skip and limit carry over.
        Query query = new Query(where("brandName").is("X").and("goodsCode").is("G1")).with(Sort.by(Sort.Direction.DESC, "brandName")).skip(5).limit(10);
        query.fields().include("goodsCode", "brandName");
        Map.Entry<String, Query> entry = exchange(SensorGoods.class, query);

        assertThat(entry.getKey()).isEqualTo("goods TA  inner join brand B  on TA.brandId = B.brandId ");
        Query sql = entry.getValue();
        assertThat(sql.getQueryObject().toJson()).isEqualTo("{\"B.brandName\": \"X\", \"TA.goodsCode\": \"G1\"}");
        assertThat(sql.getFieldsObject()).containsOnlyKeys("TA.goodsCode", "B.brandName");
        assertThat(sql.getSortObject().toJson()).isEqualTo("{\"B.brandName\": -1}");
        assertThat(sql.getSkip()).isEqualTo(5);
        assertThat(sql.getLimit()).isEqualTo(10);
    }

    @Test
    void allFieldsJoinEverySensorAndNoSensorFieldKeepsTheQuery() {
        // An empty query, with no fields selected, takes TA.* plus every sensor's fields and joins
        // every sensor table.
        Map.Entry<String, Query> entry = exchange(SensorGoods.class, new Query());
        assertThat(entry.getKey()).contains(" inner join brand B  on TA.brandId = B.brandId ", " inner join supplier S  on TA.supplierId = S.supplierId ");
        assertThat(entry.getValue().getFieldsObject()).containsOnlyKeys("TA.*", "B.brandName", "S.supplierName");

        Query own = new Query(where("goodsCode").is("G1"));
        own.fields().include("goodsCode");
        // A query on the model's own fields comes back as the same instance with the bare table
        // name, for sensor, plain and table-sensor classes alike.
        for (Class<?> clazz : new Class<?>[]{SensorGoods.class, PlainGoods.class, RelatedGoods.class}) {
            entry = exchange(clazz, own);
            assertThat(entry.getKey()).isEqualTo("goods");
            assertThat(entry.getValue()).isSameAs(own);
            assertThat(own.getQueryObject().toJson()).isEqualTo("{\"goodsCode\": \"G1\"}");
        }
    }

    @Test
    void tableSensorConditionsBecomeSubqueries() {
        // The apostrophe is doubled in the SQL literal ('O''Neil'). The brandName condition inside
        // $and is replaced by the placeholder "1": 1.
        Query query = converted("{goodsCode:'G1', brandName:\"O'Neil\"}");
        Map.Entry<String, Query> entry = exchange(RelatedGoods.class, query);

        assertThat(entry.getKey()).isEqualTo("goods");
        assertThat(entry.getValue()).isSameAs(query);
        assertThat(query.getQueryObject().toJson()).isEqualTo("{\"$and\": [{\"goodsCode\": \"G1\"}, {\"1\": 1}],"
                + " \"brandId\": {\"$in\": [\"#{SELECT id FROM brand WHERE brandName = 'O''Neil'}\"]}}");
    }

    @Test
    void relationFieldBeforeAnotherKeyOfAnAndDocument() {
        // brandName is removed from the $and document and "1": 1 is added after goodsCode, the key
        // that remains.
        Query query = new Query(new Criteria().andOperator(where("brandName").is("X").and("goodsCode").is("G1")));
        assertThat(exchange(RelatedGoods.class, query).getValue().getQueryObject().toJson()).isEqualTo("{\"$and\": [{\"goodsCode\": \"G1\", \"1\": 1}],"
                + " \"brandId\": {\"$in\": [\"#{SELECT id FROM brand WHERE brandName = 'X'}\"]}}");
    }

    @Test
    void listConditionsBecomeIn() {
        // The comma-separated 'a,b' becomes IN ('a','b'), and $in [1] becomes IN ('1') with the
        // value quoted. Conditions on the same table join with AND into one subquery, while
        // supplier gets its own.
        Query query = exchange(RelatedGoods.class, converted("{goodsCode:'G1', brandName:'a,b', brandType:{$in:[1]}, supplierName:'s'}")).getValue();
        assertThat(query.getQueryObject().toJson()).contains(
                "\"brandId\": {\"$in\": [\"#{SELECT id FROM brand WHERE brandName IN ('a','b') AND brandType IN ('1')}\"]}",
                "\"supplierId\": {\"$in\": [\"#{SELECT id FROM supplier WHERE supplierName = 's'}\"]}");
    }
}
