/*
 * Checks that ReportServiceImpl turns a method's parameter and result descriptions into UReport
 * XML, and how its grid builder lays out the rows of a report. The first test passes generate
 * parameter lists in which a bean parameter carries its own field list as its value. It writes the
 * XML into a byte buffer and looks in the text for the grid, datasource, paper and search-form
 * parts. The second test reaches the grid helpers through an anonymous subclass and reads the rows
 * and cells they put into a ReportDefinition.
 */
package com.dorritor.core.ureport;

import com.alibaba.fastjson.JSONObject;
import com.brivavia.ureport.definition.Alignment;
import com.brivavia.ureport.definition.Band;
import com.brivavia.ureport.definition.CellDefinition;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.RowDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.value.AggregateType;
import com.brivavia.ureport.definition.value.ValueType;
import com.product.util.MapAs;
import com.dorritor.core.ureport.component.ReportServiceImpl;
import com.dorritor.core.ureport.component.ReportTitle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The test context holds just this one component class, which is then injected below.
 */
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
        // The bean parameter's value is the list of its fields rather than a scalar. That nesting
        // is where the search form's qualified name goods.goodsCode comes from.
        paramsList.add(MapAs.of("id", 1, "name", "goods", "type", "ExampleGoods", "desc", "", "must", "", "value", fields));
        List<Map<String, Object>> responseList = new ArrayList<>();
        responseList.add(MapAs.of("name", "goodsCode", "desc", "商品编码"));
        responseList.add(MapAs.of("name", "goodsName", "desc", "商品名称"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // In this shorter overload the XML still holds beanBuildinDataSource and loadReportData,
        // although neither is passed in. The longer call below names the datasource, method and
        // dataset explicitly.
        report.generate("goodsExposer.onQuery", out, 0L, "goodsExposer.onQuery", paramsList, responseList);
        String xml = out.toString(StandardCharsets.UTF_8);

        // Each chained contains only checks that the substrings occur, not their order or position
        // in the XML.
        assertThat(xml).contains("<ureport>", "商品编码", "商品名称", "goodsCode", "goodsName")
                .contains("<row row-number=\"1\"", "<column col-number=\"1\"")
                .contains("beanBuildinDataSource", "loadReportData", "<field name=\"goodsName\"")
                .contains("<paper ")
                .contains("<search-form", "goods.goodsCode");

        // the grid's cells read the dataset that the definition names
        out.reset();
        // The dataset is named goods here, so the cells must carry dataset-name="goods" and must
        // not fall back to the method name loadReportData.
        report.generate("goods.ureport.xml", out, 0L, "beanBuildinDataSource", "loadReportData", "goodsExposer.onQuery", "goods", paramsList, responseList);
        assertThat(out.toString(StandardCharsets.UTF_8)).contains("<dataset name=\"goods\"", "dataset-name=\"goods\"").doesNotContain("dataset-name=\"loadReportData\"");
    }

    @Test
    void gridWritesTitleGroupSummaryAndTotalCells() {
        // The title's height of 30 becomes the first row's height, and its font size of 14 shows
        // up on cell A1.
        ReportTitle title = new ReportTitle();
        title.setValue("销售报表");
        title.setType(ValueType.simple);
        title.setAlignment(Alignment.center);
        title.setFontSize(14);
        title.setBold(true);
        title.setHeight(30);
        // a grouped column, a summed one, and one whose total is an expression over the others (colCol: its column index)
        List<Map<String, Object>> fields = List.of(
                MapAs.of("colName", "kind", "colText", "类别", "dsName", "DS", "summaryType", "TEXT", "summaryMemo", "合计"),
                MapAs.of("colName", "amount", "colText", "金额", "dsName", "DS", "summaryType", "SUM", "colCol", 1),
                MapAs.of("colName", "dbl", "colText", "双倍", "dsName", "DS", "summaryType", "EXPRESSION", "summaryMemo", "AMOUNT*2"));
        // The group setting is parsed from single-quoted JSON. groupFields is a comma-separated
        // string of column names, and reportsummarydetail lists the per-column summaries for the
        // group row.
        Map<String, Object> group = JSONObject.parseObject("{'groupFields':'kind','reportsummarydetail':["
                + "{'colName':'kind','summaryType':'TEXT','summaryMemo':'小计'},{'colName':'amount','summaryType':'SUM'}]}");
        ReportDefinition def = new ReportDefinition();
        // The anonymous subclass gives access to getDefaultGrid and getDefaultCellStyle. Because
        // def is captured, the test can read the rows and cells the grid wrote into it.
        var service = new ReportServiceImpl() {
            List<Field> grid() {
                return getDefaultGrid(def, getDefaultCellStyle(), fields, List.of(group), List.of(title));
            }
        };

        // The returned Field list keeps the input column order.
        assertThat(service.grid()).extracting(Field::getName).containsExactly("kind", "amount", "dbl");
        // There are five rows: title (height 30, header-repeat), column header (18,
        // header-repeat), body, group summary, and total (summary band).
        assertThat(def.getRows()).extracting(RowDefinition::getHeight, RowDefinition::getBand).containsExactly(
                tuple(30, Band.headerrepeat), tuple(18, Band.headerrepeat), tuple(18, null), tuple(18, null), tuple(18, Band.summary));
        Map<String, CellDefinition> cells = def.getCells().stream().collect(Collectors.toMap(CellDefinition::getName, cell -> cell));
        // the title spans every column (the cells it covers are not filled), every other place gets a cell
        assertThat(cells).doesNotContainKeys("B1", "C1").containsKeys("C4").hasSize(13);
        // The title cell carries no left border.
        assertThat(cells.get("A1")).extracting("colSpan", "value.value", "cellStyle.fontSize", "cellStyle.leftBorder").containsExactly(3, "销售报表", 14, null);
        assertThat(cells.get("B2")).extracting("value.value", "cellStyle.bold").containsExactly("金额", true);
        // body: the group field grouped, the others listed
        assertThat(cells.get("A3")).extracting("value.aggregate", "value.property").containsExactly(AggregateType.group, "kind");
        assertThat(cells.get("B3")).extracting("value.aggregate").isEqualTo(AggregateType.select);
        // group row: its summaries, under the group column's body cell
        assertThat(cells.get("A4")).extracting("value.value", "cellStyle.align", "leftParentCellName").containsExactly("小计", Alignment.right, "A3");
        // A SUM summary becomes the formula sum(B3) over the body cell above it, with A3 as its
        // left parent and root as its top parent.
        assertThat(cells.get("B4")).extracting("value.value", "leftParentCellName", "topParentCellName").containsExactly("sum(B3)", "A3", "root");
        // total row: text, the total dataset, the expression with field names turned into its cells
        assertThat(cells.get("A5")).extracting("value.value").isEqualTo("合计");
        // The total row reads the column from the column's dataset name with _TOTAL appended: DS
        // becomes DS_TOTAL.
        assertThat(cells.get("B5")).extracting("value.datasetName", "value.property").containsExactly("DS_TOTAL", "amount");
        // AMOUNT in the memo refers to the amount column, column B (colCol 1). In the total row it
        // becomes that column's total cell, so AMOUNT*2 turns into B5*2.
        assertThat(cells.get("C5")).extracting("value.value").isEqualTo("B5*2");
        // a group field is one of the comma-separated names, not a part of one
        assertThat(service.isGroupField("amount", List.of("kind,amount"))).isTrue();
        // kin is only a prefix of kind, so it is not a group field.
        assertThat(service.isGroupField("kin", List.of("kind,amount"))).isFalse();
    }
}
