/*
 * Runs ExampleGoodsExposer against the live application and its in-memory database, passing
 * ExampleGoodsHandler to the handler-based forms. Before each test a session for user u1 is put on
 * the thread, and the stamps on written rows (creator, modifier, dates) come from it. The tests
 * cover a full write-read-delete round trip, the list forms, how initModel stamps by flag, and
 * which fields the parameter maps carry. Rows stay in the shared database between tests, so each
 * test works on its own goods codes and names.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.dorritor.core.CoreTest;
import com.dorritor.core.example.ExampleGoods;
import com.dorritor.core.example.ExampleGoods.ExampleGoodsBarcode;
import com.dorritor.core.example.ExampleGoodsExposer;
import com.dorritor.core.example.ExampleGoodsHandler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

@CoreTest
class BaseExposerTest {

    @Autowired
    private ExampleGoodsExposer goodsExposer;

    @Autowired
    private ExampleGoodsHandler handler;

    /**
     * Only the thread running the test sees this session; creator and modifier in the asserts are
     * its user code.
     */
    @BeforeEach
    void putSession() {
        SpringContext.putSession(session("u1"));
    }

    static ServiceSession session(String user) {
        ServiceSession session = new ServiceSession();
        session.setUser_code(user);
        return session;
    }

    static ExampleGoods goods(String code, String name) {
        ExampleGoods goods = new ExampleGoods();
        goods.setGoodsCode(code);
        goods.setGoodsName(name);
        return goods;
    }

    /**
     * The response data is a map whose goods entry holds the returned rows; any other shape fails
     * with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(ServiceResponse response) {
        return (List<Map<String, Object>>) ((Map<String, Object>) response.getData()).get("goods");
    }

    @Test
    void exampleExposerWritesReadsAndDeletes() throws Exception {
        ExampleGoods goods = goods("BE-1", "苹果");
        ExampleGoodsBarcode barcode = new ExampleGoodsBarcode();
        barcode.setBarcode("690");
        goods.setBarcodes(List.of(barcode));
        // Insert returns the stored row with a generated goodsId, both dates and u1 as creator and
        // modifier, and without the paging fields.
        Map<String, Object> row = rows(goodsExposer.onInsert(goods)).get(0);
        assertThat(row).containsEntry("goodsCode", "BE-1").containsEntry("creator", "u1").containsEntry("modifier", "u1")
                .containsKeys("goodsId", "createDate", "updateDate").doesNotContainKeys("page_no", "page_size");
        // Read through Number so that any numeric type the id comes back as works.
        Long id = ((Number) row.get("goodsId")).longValue();

        // Only id and name are set; goodsCode staying BE-1 shows that unset fields are left as
        // stored.
        ExampleGoods change = new ExampleGoods();
        change.setGoodsId(id);
        change.setGoodsName("梨");
        assertThat(rows(goodsExposer.onUpdate(change))).singleElement()
                .satisfies(r -> assertThat(r).containsEntry("goodsName", "梨").containsEntry("goodsCode", "BE-1"));

        // The null name adds no condition, so this probe matches on goodsCode alone.
        ExampleGoods probe = goods("BE-1", null);
        assertThat(rows(goodsExposer.onQuery(probe))).extracting(r -> r.get("goodsName")).containsExactly("梨");
        assertThat(((JSONObject) goodsExposer.view(handler, probe).getData()).getLong("goodsId")).isEqualTo(id);
        assertThat(goodsExposer.dataQueryFirst(handler, probe).getGoodsName()).isEqualTo("梨");
        assertThat(goodsExposer.dataQuery(handler, probe)).extracting(ExampleGoods::getGoodsId).containsExactly(id);
        // Barcode rows come back as plain maps carrying only the stored barcode key.
        assertThat(goodsExposer.getDetailReport(handler, "barcodes", new JSONObject(MapAs.of("goodsId", id))))
                .containsExactly(Map.of("barcode", "690"));

        // delete sends the key only: the other condition would match nothing
        assertThatThrownBy(() -> goodsExposer.onDelete(probe)).isInstanceOf(ServiceRuntimeException.class)
                .hasMessage("删除条件不能为空, 请提供主键");
        // The code and name differ from the stored row, yet a count of 1 shows that only goodsId
        // decides what is deleted.
        ExampleGoods remove = goods("other", "other");
        remove.setGoodsId(id);
        assertThat(goodsExposer.onDelete(remove).getData()).isEqualTo(MapAs.of("count", 1));
        assertThat(rows(goodsExposer.onQuery(probe))).isEmpty();
    }

    @Test
    void listFormsStampEachRowAndReturnByTheirKeys() throws Exception {
        // Two rows share the name BE-list, so the name alone finds both.
        List<ExampleGoods> list = List.of(goods("BE-L1", "BE-list"), goods("BE-L2", "BE-list"));
        @SuppressWarnings("unchecked")
        List<Long> keys = (List<Long>) goodsExposer.insert(handler, list).getData();
        assertThat(list).extracting(ExampleGoods::getCreator, ExampleGoods::getModifier).containsOnly(tuple("u1", "u1"));

        ExampleGoods probe = goods(null, "BE-list");
        assertThat(rows(goodsExposer.query(handler, probe))).hasSize(2);
        assertThat(goodsExposer.dataQuery(handler, probe)).hasSize(2);
        // page_size 1 on the probe cuts the two matches down to one.
        probe.setPage_size(1);
        assertThat(rows(goodsExposer.query(handler, probe))).hasSize(1);

        // The keys tie each object to its stored row, so saveWithReturn updates both and returns
        // them in list order.
        list.get(0).setGoodsId(keys.get(0));
        list.get(1).setGoodsId(keys.get(1));
        list.forEach(goods -> goods.setPrice(2.5));
        assertThat(rows(goodsExposer.saveWithReturn(handler, list))).extracting(r -> r.get("goodsCode"), r -> String.valueOf(r.get("price")))
                .containsExactly(tuple("BE-L1", "2.5"), tuple("BE-L2", "2.5"));
        // Saving by key returns only the key, and the code stays BE-L1 even though this object
        // sends a null one.
        ExampleGoods one = goods(null, "BE-saved");
        one.setGoodsId(keys.get(0));
        assertThat(goodsExposer.save(handler, one).getData()).isEqualTo(MapAs.of("goodsId", keys.get(0)));
        assertThat(goodsExposer.dataQueryFirst(handler, one).getGoodsCode()).isEqualTo("BE-L1");
    }

    @Test
    void initModelStampsByFlagAndByTheModelFlag() {
        Object[][] cases = {
                {OperationFlag.Insert, null, "u1", true, "u1", true},
                {OperationFlag.All, null, "u1", true, "u1", true},
                {OperationFlag.Update, null, null, false, "u1", true},
                {OperationFlag.Delete, null, null, false, null, false},
                {OperationFlag.None, "I", "u1", true, "u1", true},
                {OperationFlag.None, "u", null, false, "u1", true},
                {OperationFlag.None, null, null, false, null, false}};
        for (Object[] c : cases) {
            // A fresh model for each case keeps one case's stamps out of the next.
            ExampleGoods goods = new ExampleGoods();
            goods.set_flag((String) c[1]);
            goodsExposer.initModel(session("u1"), goods, (OperationFlag) c[0]);
            // createDate is a Date, updateDate a Long: each gets its own type
            assertThat(Arrays.<Object>asList(goods.getCreator(), goods.getCreateDate() instanceof Date, goods.getModifier(), goods.getUpdateDate() != null))
                    .as("%s %s", c[0], c[1]).containsExactly(Arrays.copyOfRange(c, 2, 6));
        }
    }

    @Test
    void queryControlFieldsOnlyInQueriesWithPageDefaults() throws Exception {
        // With goodsCode, order_field and page_no 2 set, getQueryParam keeps those and adds
        // page_size 50, and getViewParam forces page_no 0 and page_size 1. An empty model still
        // gets page_no 0 and page_size 50. getNormalParam drops every query control field, and its
        // list form puts the rows under goods.
        ExampleGoods goods = goods("BE-Q", null);
        goods.setOrder_field("price");
        goods.setPage_no(2);
        assertThat(goodsExposer.getQueryParam(goods)).isEqualTo(Map.of("goodsCode", "BE-Q", "order_field", "price", "page_no", 2, "page_size", 50));
        assertThat(goodsExposer.getViewParam(goods)).containsEntry("page_no", 0).containsEntry("page_size", 1);
        assertThat(goodsExposer.getQueryParam(new ExampleGoods())).isEqualTo(MapAs.of("page_no", 0, "page_size", 50));
        assertThat(goodsExposer.getNormalParam(goods)).isEqualTo(MapAs.of("goodsCode", "BE-Q"));
        assertThat(goodsExposer.getNormalParam(List.of(goods))).isEqualTo(MapAs.of("goods", List.of(MapAs.of("goodsCode", "BE-Q"))));

        ExampleGoodsBarcode barcode = new ExampleGoodsBarcode();
        barcode.setBarcode("690");
        barcode.setPage_size(3);
        goods.setBarcodes(List.of(barcode));
        // Each name maps to rows: goods is the model itself without control fields, barcodes is
        // its list with page_size dropped, and an unknown name gives an empty list.
        Map<String, List<Map<String, Object>>> reports = goodsExposer.getDetailReports(goods, "goods", "barcodes", "none");
        assertThat(reports.get("goods")).singleElement().satisfies(r -> assertThat(r).containsEntry("goodsCode", "BE-Q").doesNotContainKeys("order_field", "page_no"));
        assertThat(reports.get("barcodes")).containsExactly(Map.of("barcode", "690"));
        assertThat(reports.get("none")).isEmpty();
    }
}
