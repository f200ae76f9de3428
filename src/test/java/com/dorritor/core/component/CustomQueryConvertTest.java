/*
 * Feeds JSON conditions to CustomQueryConvert and compares the resulting query's JSON with the one
 * spring-data-mongodb builds from hand-written criteria. Keys listed in keyMap, here page_no and
 * fields, and transient fields of the bean class such as memo produce no criteria. Names the class
 * lacks, such as price, still become criteria.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.data.mongodb.core.query.Criteria.where;

class CustomQueryConvertTest {

    static class Goods {
        String goodsCode;
        transient String memo;
    }

    private final CustomQueryConvert convert = new CustomQueryConvert();

    private String convert(String json) {
        // OrderedField keeps the JSON key order, which the criteria follow, so the comparison
        // against the expected order holds.
        List<Criteria> criteriaList = convert.onConvert(JSON.parseObject(json, Feature.OrderedField), Map.of("page_no", 1, "fields", 1), Goods.class);
        return convert.baseCreateQuery(new Query(), criteriaList).getQueryObject().toJson();
    }

    // the query as spring-data-mongodb builds it by hand: one criteria alone, several under $and
    private void check(String json, Criteria... expected) {
        // No expected criteria means an empty query, as for {$or:''}.
        Query query = expected.length == 0 ? new Query() : new Query(expected.length == 1 ? expected[0] : new Criteria().andOperator(expected));
        assertThat(convert(json)).as(json).isEqualTo(query.getQueryObject().toJson());
    }

    @Test
    void conditionsJsonGivesTheQuery() {
        // Traced: the operator object gives gt and lte on one field, 'A,B' splits into in, $like
        // 'ab' becomes regex ab%, and each $or element becomes one branch.
        check("{price:{$gt:1,$lte:9}, goodsCode:'A,B', goodsName:{$like:'ab'}, memo:'x', page_no:2, fields:'goodsCode', $or:[{goodsId:1},{goodsId:2}]}",
                where("price").gt(1).lte(9), where("goodsCode").in("A", "B"), where("goodsName").regex("ab%"),
                new Criteria().orOperator(where("goodsId").is(1), where("goodsId").is(2)));
    }

    @Test
    void operatorsListsAndNesting() {
        check("{a:{$gte:1,$lt:5,$ne:3}}", where("a").gte(1).lt(5).ne(3));
        check("{a:{$is:'x'}, b:{'!=':'$null'}, c:{'=':'$null'}, d:{$nin:'$null'}}",
                where("a").is("x"), where("b").exists(true), where("c").exists(false), where("d").exists(true));
        check("{a:{$in:'x,y'}, b:{nin:[1,2]}, c:{$all:'x,y'}, d:{$exists:'false'}, e:{$like:'%b'}}",
                where("a").in("x", "y"), where("b").nin(1, 2), where("c").all("x", "y"), where("d").exists(false), where("e").regex("%b"));
        // '$null' and '' both mean missing or empty string, while '$notnull' means the field
        // exists.
        check("{a:'$null', b:'', c:'$notnull'}",
                new Criteria().orOperator(where("a").exists(false), where("a").is("")),
                new Criteria().orOperator(where("b").exists(false), where("b").is("")), where("c").exists(true));
        // An array of values becomes in, an empty array adds nothing, and an array of objects
        // spreads their conditions to the top level.
        check("{a:[1,2], b:[], c:[{d:1},{e:'x,y'}]}", where("a").in(1, 2), where("d").is(1), where("e").in("x", "y"));
        check("{$and:[{a:1},{$or:{b:2,c:{$gt:3}}}]}", where("a").is(1), new Criteria().orOperator(where("b").is(2), where("c").gt(3)));
        check("{$or:''}");
    }

    @Test
    void misplacedOrBadAndOrIsAnError() {
        // $or must hold an object or an array, even beside other keys; the message quotes the bad
        // value as JSON.
        assertThatThrownBy(() -> convert("{a:1, $or:'x'}")).hasMessage("查询条件【$or】的值应为对象或数组, 实际为:\"x\"");
        assertThatThrownBy(() -> convert("{$and:5}")).hasMessage("查询条件【$and】的值应为对象或数组, 实际为:5");
        // 10016 comes only when a subclass hands andParse/orParse another key
        assertThatThrownBy(() -> convert.andParse("a", List.of())).hasMessage("查询条件应为【$and】, 实际为【a】");
        assertThatThrownBy(() -> convert.orParse("$and", List.of())).hasMessage("查询条件应为【$or】, 实际为【$and】");
    }
}
