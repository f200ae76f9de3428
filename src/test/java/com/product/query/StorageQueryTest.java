/*
 * Checks how StorageQuery turns a caller's JSON conditions into a Spring Data MongoDB Query and
 * passes it to a DataQueryHandler. It then runs the registered AnnotationService plugins on the
 * rows returned. The fake handler keeps the last query and collection name and returns its rows
 * list. The plugin records each call's flag, row count and class, so each test reads both after a
 * call.
 */
package com.product.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.core.storage.DataQueryHandler;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class StorageQueryTest {

    static class BaseGoods {
        Long goodsId;
    }

    /**
     * Goods extends BaseGoods, so the fields check below also accepts the inherited goodsId.
     */
    static class Goods extends BaseGoods {
        String goodsCode;
        String goodsName;
        Double price;
    }

    // the caller's storage: keeps the query it is given and answers rows
    static class Handler implements DataQueryHandler {
        Query query;
        String collectionName;
        List<Object> rows = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> select(Query query, Class<T> clazz, String collectionName, int type) {
            this.query = query;
            this.collectionName = collectionName;
            return (List<T>) rows;
        }
    }

    private final Handler handler = new Handler();
    private final List<String> pluginCalls = new ArrayList<>();
    /**
     * Field initializers run in textual order. handler and pluginCalls are declared above, so they
     * already exist when with() receives them; declared below, handler would still be null here.
     */
    private final StorageQuery storage = StorageQuery.with(handler, List.of(new AnnotationService() {
        @Override
        public <T> void onAction(ServiceSession session, List<T> dataList, OperationFlag flag, Class<T> clazz) {
            pluginCalls.add(flag + " " + dataList.size() + " " + clazz.getSimpleName());
        }
    }));
    private final ServiceSession session = new ServiceSession();

    /**
     * Returns only the query the handler received; isPage chooses between the paged and unpaged
     * forms.
     */
    private Query query(String json, boolean isPage) {
        storage.query(session, JSON.parseObject(json), "goods", Goods.class, isPage);
        return handler.query;
    }

    @Test
    void queryGivesTheHandlerConditionsPagingSortAndFields() {
        Goods row = new Goods();
        handler.rows.add(row);
        // The empty goodsCode is dropped from the conditions. page_no 3 with page_size 10 gives
        // skip (3-1)*10 = 20. desc applies only to price, so goodsName sorts ascending. Spaces
        // around the field names are trimmed.
        List<Goods> rows = storage.query(session, JSON.parseObject("{goodsCode:'', goodsName:'x', page_no:3, page_size:10,"
                + " order_field:'price, goodsName', order_direction:'desc', fields:'goodsCode, goodsId'}"), "goods", Goods.class);

        assertThat(rows).containsExactly(row);
        assertThat(handler.collectionName).isEqualTo("goods");
        Query query = handler.query;
        assertThat(query.getQueryObject().toJson()).isEqualTo("{\"goodsName\": \"x\"}");
        assertThat(query.getSkip()).isEqualTo(20);
        assertThat(query.getLimit()).isEqualTo(10);
        assertThat(query.getSortObject().toJson()).isEqualTo("{\"price\": -1, \"goodsName\": 1}");
        assertThat(query.getFieldsObject()).containsOnlyKeys("goodsCode", "goodsId");
        // The plugin runs once, with afterQuery, after the handler returns its one row.
        assertThat(pluginCalls).containsExactly("afterQuery 1 Goods");
    }

    @Test
    void queryFirstAsksForOneRow() {
        Goods row = new Goods();
        handler.rows.add(row);
        // queryFirst ignores page_no 4, asking for skip 0 and limit 1.
        assertThat(storage.queryFirst(session, JSON.parseObject("{goodsName:'x', page_no:4}"), "goods", Goods.class)).isSameAs(row);
        assertThat(handler.query.getSkip()).isZero();
        assertThat(handler.query.getLimit()).isEqualTo(1);
        handler.rows.clear();
        // With no rows returned, queryFirst gives null.
        assertThat(storage.queryFirst(session, new JSONObject(), "goods", Goods.class)).isNull();
    }

    @Test
    void defaultsAndUnknownFields() {
        // page_no 0 is treated as the first page (skip 0). Without page_size the limit is 50, and
        // without order_direction every sort field is ascending. Without fields the projection is
        // "*".
        Query query = query("{page_no:0, order_field:'price,goodsCode'}", true);
        assertThat(query.getSkip()).isZero();
        assertThat(query.getLimit()).isEqualTo(50);
        assertThat(query.getSortObject().toJson()).isEqualTo("{\"price\": 1, \"goodsCode\": 1}");
        assertThat(query.getFieldsObject().toJson()).isEqualTo("{\"*\": 1}");
        // Unpaged, the limit is 0, which Spring Data's Query treats as no limit.
        assertThat(query("{page_no:2}", false).getLimit()).isZero();

        // The locale is set so the message comes in Chinese. The unknown field name is listed in
        // the message, and the error code is 10006.
        session.setLocale(Locale.SIMPLIFIED_CHINESE);
        assertThatThrownBy(() -> query("{fields:'goodsCode,nothing'}", true))
                .isInstanceOf(ServiceRuntimeException.class).hasMessage("参数【fields】中包含模型不存在的字段:[nothing]")
                .extracting("code").isEqualTo("10006");
    }
}
