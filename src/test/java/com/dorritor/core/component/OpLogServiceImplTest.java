/*
 * Tests the operation-log service by logging an insert, an update and a delete of one example
 * goods record and checking the models handed to the recorder. The Spring-built service is checked
 * only through captured console output. A local subclass overrides onRecoder to collect each
 * OpLogModel in a list, so the assertions can read what the logger built. Only the update call
 * passes the DataSource, and only its model carries a database name.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.dorritor.core.CoreTest;
import com.dorritor.core.example.ExampleGoods;
import com.dorritor.core.model.OpLogModel;
import com.dorritor.core.service.OpLogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

@CoreTest
@ExtendWith(OutputCaptureExtension.class)
class OpLogServiceImplTest {

    @Autowired
    private OpLogService opLogService;

    @Autowired
    private DataSource dataSource;

    /**
     * Filled by the capturing subclass in call order; the containsExactly at the first assertion
     * on it depends on that order.
     */
    private final List<OpLogModel> seen = new ArrayList<>();

    // what the recorder would receive
    private final OpLogServiceImpl capturing = new OpLogServiceImpl() {
        // Replaces the recorder so each built model is kept instead of being handed on.
        @Override
        public void onRecoder(OpLogModel oplogModel) {
            seen.add(oplogModel);
        }
    };

    private static ExampleGoods goods(String name, Double price) {
        ExampleGoods goods = new ExampleGoods();
        goods.setGoodsId(7L);
        goods.setGoodsCode("OP-7");
        goods.setGoodsName(name);
        goods.setPrice(price);
        return goods;
    }

    /**
     * Turns the stored content JSON back into a map for comparison; null stays null, as for the
     * old content of an insert and the new content of a delete.
     */
    private static Map<String, Object> content(String json) {
        return json == null ? null : JSON.parseObject(json);
    }

    @Test
    void loggerHandsInsertUpdateAndDeleteToTheRecorder(CapturedOutput output) {
        ServiceSession session = new ServiceSession();
        session.setUser_code("u9");
        session.setErpCode("C01");
        session.setShop_code("M01");
        ExampleGoods old = goods("苹果", 3.5), now = goods("梨", 4.0);

        // the program's own service, created because the JdbcTemplate bean exists, reaches the recorder bean
        assertThat(opLogService).isInstanceOf(OpLogServiceImpl.class);
        // A null old value makes this an insert.
        opLogService.logger(session, null, now, OperationFlag.Insert);
        // The bean's recorder leaves the model in the console output, found here by its JSON
        // businessKey.
        assertThat(output).contains("操作记录", "\"businessKey\":\"OP-7\"");

        capturing.logger(session, null, now, OperationFlag.Insert);
        // Old and new values make this an update; passing the DataSource is what gives this model
        // the database name "core".
        capturing.logger(session, old, now, dataSource, OperationFlag.Update);
        // The delete passes the old record as a JSONObject together with ExampleGoods.class, and
        // no new value.
        capturing.logger(session, (JSONObject) JSON.toJSON(old), null, ExampleGoods.class, OperationFlag.Delete);
        // Content is keyed by each field's note and holds the values as strings: price 3.5 is
        // stored as "3.5".
        Map<String, Object> oldContent = Map.of("商品名称", "苹果", "价格", "3.5"), newContent = Map.of("商品名称", "梨", "价格", "4.0");
        // The update's business key shows old and new code under the field note, "商品编码:OP-7 ->
        // OP-7", while the delete shows only the old one.
        assertThat(seen).extracting(OpLogModel::getOperType, OpLogModel::getBusinessKey, m -> content(m.getOContent()),
                m -> content(m.getNContent()), OpLogModel::getDatabaseName).containsExactly(
                tuple("增加", "OP-7", null, newContent, null),
                tuple("修改", "商品编码:OP-7 -> OP-7", oldContent, newContent, "core"),
                tuple("删除", "商品编码:OP-7", oldContent, null, null));
        // Values shared by all three models: table key 7 from goodsId, table name "goods" from
        // collectionName, and operator, company and market codes from the session set above.
        assertThat(seen).extracting(OpLogModel::getTableKey, OpLogModel::getTableName, OpLogModel::getModuleCode,
                OpLogModel::getOperator, OpLogModel::getCompanyCode, OpLogModel::getMarketCode)
                .containsOnly(tuple(7L, "goods", "core", "u9", "C01", "M01"));
        // Each log entry gets its own id, even though all three describe the same record.
        assertThat(seen).extracting(OpLogModel::getOpId).doesNotHaveDuplicates();
    }
}
