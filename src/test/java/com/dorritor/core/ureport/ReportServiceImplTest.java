package com.dorritor.core.ureport;

import com.product.util.MapAs;
import com.dorritor.core.ureport.component.ReportServiceImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.assertj.core.api.Assertions.assertThat;

@SpringJUnitConfig(ReportServiceImpl.class)
class ReportServiceImplTest {

    @Autowired
    private ReportServiceImpl report;

    @Test
    void generateWritesGridDatasourcePaperAndSearchForm() {
        // as ArgumentParser.methodParser builds them: a bean parameter expanded into its fields, and the result fields
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(MapAs.of("id", 0, "name", "goodsCode", "type", String.class, "desc", "商品编码", "must", "", "value", "G001"));
        List<Map<String, Object>> paramsList = new ArrayList<>();
        paramsList.add(MapAs.of("id", 1, "name", "goods", "type", "ExampleGoods", "desc", "", "must", "", "value", fields));
        List<Map<String, Object>> responseList = new ArrayList<>();
        responseList.add(MapAs.of("name", "goodsCode", "desc", "商品编码"));
        responseList.add(MapAs.of("name", "goodsName", "desc", "商品名称"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        report.generate("goodsExposer.onQuery", out, 0L, "goodsExposer.onQuery", paramsList, responseList);
        String xml = out.toString(StandardCharsets.UTF_8);

        assertThat(xml).contains("<ureport>", "商品编码", "商品名称", "goodsCode", "goodsName")
                .contains("<row row-number=\"1\"", "<column col-number=\"1\"")
                .contains("beanBuildinDataSource", "loadReportData", "<field name=\"goodsName\"")
                .contains("<paper ")
                .contains("<search-form", "goods.goodsCode");
    }
}
