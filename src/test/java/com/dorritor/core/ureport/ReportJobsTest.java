/*
 * Tests the report jobs through HTTP and direct calls: building report XML for an exposed method
 * or for a stored report definition, writing it under the ureport file store and redirecting to
 * its preview, loading report data through the bean data source, and sending a print template to
 * the report server. XML checks run on the stored file with whitespace between tags removed. Rows
 * are put straight into reportdefine, reportconds and reportcolumns, and repeated generation is
 * checked to add no duplicate columns.
 */
package com.dorritor.core.ureport;

import com.alibaba.fastjson.JSONObject;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.dorritor.core.CoreTest;
import com.dorritor.core.example.ExampleGoodsExposer;
import com.dorritor.core.example.ExampleGoodsHandler;
import com.dorritor.core.ureport.component.IDasReportServiceImpl;
import com.dorritor.core.ureport.datasource.BeanBuildinDataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@CoreTest
class ReportJobsTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private BeanBuildinDataSource dataSource;

    @Autowired
    private ExampleGoodsExposer goodsExposer;

    @Autowired
    private ExampleGoodsHandler goodsHandler;

    @Autowired
    private IDasReportServiceImpl iDasReport;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Directory where generated report files are written; stored reads them back from here.
     */
    @Value("${ureport.fileStoreDir}")
    private String storeDir;

    private String stored(String file) throws Exception {
        return Files.readString(Path.of(storeDir, file), StandardCharsets.UTF_8);
    }

    // the XML without the indentation between tags
    private static String flat(String xml) {
        // "<a>\n  <b/>" becomes "<a><b/>", so the regex checks can expect tags next to each other.
        return xml.replaceAll(">\\s+<", "><");
    }

    // runs a redirecting job, checks where it sends to, and answers what the preview then shows (the stored file)
    private String redirectAndPreview(String url, String file) throws Exception {
        // The redirect must name the stored file as file:<name>; the preview must return that file
        // unchanged, so it is compared with the file on disk before flattening.
        String target = mvc.perform(get(url)).andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        assertThat(target).contains("/ureport/preview?_u=file:" + file);
        String shown = mvc.perform(get(target)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(shown).isEqualTo(stored(file));
        return flat(shown);
    }

    @Test
    void previewMethodWritesStoresAndRedirects() throws Exception {
        // The stored file is named after bean and method, with ".ureport.xml" added.
        String xml = redirectAndPreview("/preview/ureport/goodsExposer.onQuery", "goodsExposer.onQuery.ureport.xml");
        // The search field binds as goods.goodsCode, the bean parameter's name before the field,
        // and is labelled by the field note.
        assertThat(xml).contains("<search-form", "bind-parameter=\"goods.goodsCode\"", "label=\"商品编码\"")
                .contains("<datasource name=\"goodsExposer.onQuery\"", "bean=\"beanBuildinDataSource\"", "<dataset name=\"loadReportData\"")
                .contains("<field name=\"goodsName\"", "<simple-value><![CDATA[商品名称]]>", "property=\"price\"");
    }

    @Test
    void generateFromDefinitionAddsColumnsOnceAndWritesFormAndDatasets() throws Exception {
        // A sales table plus a kind table that serves as its dictionary.
        jdbc.execute("CREATE TABLE rpt_sales(code VARCHAR(10), name VARCHAR(20), amount DECIMAL(10,2), kind VARCHAR(10))");
        jdbc.execute("CREATE TABLE rpt_kind(kindCode VARCHAR(10), kindName VARCHAR(20))");
        jdbc.update("INSERT INTO rpt_sales VALUES('S1','苹果',3.50,'F')");
        jdbc.update("INSERT INTO rpt_kind VALUES('F','水果')");
        // Two report definitions for entId 0, each with a code and the SQL whose columns become
        // dataset fields.
        jdbc.update("INSERT INTO reportdefine VALUES(9001,0,'SALES','SELECT code,name,amount,kind FROM rpt_sales'),(9002,0,'KIND','SELECT kindCode,kindName FROM rpt_kind')");
        // One condition per type 0 to 6 with ids 9100 + type; types 2 and up take the KIND report
        // as dictionary, kindName as label and kindCode as value.
        for (int type = 0; type <= 6; type++) {
            boolean dict = type >= 2;
            jdbc.update("INSERT INTO reportconds VALUES(?,0,9001,?,?,?,?,'','left',?,?,?)", 9100 + type, type, "c" + type, "条件" + type, type,
                    dict ? "KIND" : "", dict ? "kindName" : "", dict ? "kindCode" : "");
        }
        // one column already configured, with a dictionary mapping
        jdbc.update("INSERT INTO reportcolumns(dataId,entId,reportId,colIndex,colName,colText,colAlign,colDataset,colKeyField,colValueField)"
                + " VALUES(9200,0,9001,4,'kind','类别','center','RDS_KIND','kindCode','kindName')");

        // refers=KIND adds the KIND dataset to the file, and generation adds the missing columns
        // code, name and amount beside kind.
        String xml = redirectAndPreview("/igenerate/ureport/SALES?refers=KIND", "SALES.ureport.xml");
        assertThat(jdbc.queryForList("SELECT colName FROM reportcolumns WHERE reportId=9001", String.class)).containsExactlyInAnyOrder("kind", "code", "name", "amount");
        // A second run finds all four columns and adds none, so the count stays 4.
        redirectAndPreview("/igenerate/ureport/SALES", "SALES.ureport.xml");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM reportcolumns WHERE reportId=9001", Integer.class)).isEqualTo(4);

        // The option comes from the single KIND row, F with 水果, and is expected inside the radio,
        // checkbox and iselect fields.
        String option = "<option label=\"水果\" value=\"F\"/>";
        // Condition type picks the element: 0 text, 1 datetime, 2 radio, 3 checkbox, 4 select on a
        // dataset, 5 iselect, 6 tree-select. Datasets are named RDS_ plus the report code; KIND's
        // field names are matched in either case.
        assertThat(xml).contains("<input-text label=\"条件0\"", "<input-datetime label=\"条件1\"")
                .containsPattern("<input-radio label=\"条件2\"[^>]*>" + option)
                .containsPattern("<input-checkbox label=\"条件3\"[^>]*>" + option)
                .containsPattern("<input-select label=\"条件4\"[^>]*dataset=\"RDS_KIND\" label-field=\"kindName\" value-field=\"kindCode\"")
                .containsPattern("<input-iselect label=\"条件5\"[^>]*>" + option)
                .containsPattern("<tree-select label=\"条件6\"[^>]*dataset=\"RDS_KIND\"[^>]*value-field=\"kindCode,kindCode\"")
                .containsPattern("<dataset name=\"RDS_SALES\"[^>]*>(<field name=\"(code|name|amount|kind)\"/>){4}</dataset>")
                .containsPattern("<dataset name=\"RDS_KIND\"[^>]*><field name=\"(?i:kindcode)\"/><field name=\"(?i:kindname)\"/></dataset>")
                .contains("<simple-value><![CDATA[类别]]>", "property=\"kind\" order=\"none\" mapping-type=\"dataset\" mapping-dataset=\"RDS_KIND\"");
    }

    @Test
    void loadReportDataRunsTheMethodWithItsSession() {
        // Stored with no session; the handler assigns the goodsId.
        goodsHandler.onInsert(null, new JSONObject(MapAs.of("goodsCode", "RPT-1", "goodsName", "报表梨")));
        // Every load filters on goods.goodsCode RPT-1 and adds the per-call parameters.
        BiFunction<String, Map<String, Object>, List<Map<String, Object>>> load = (dsName, params) -> {
            Map<String, Object> parameters = MapAs.of("goods.goodsCode", "RPT-1");
            parameters.putAll(params);
            return dataSource.loadReportData(dsName, "loadReportData", parameters);
        };
        // The session JSON sets ent_id 5 and user_id 9 on the thread's session, and that ent_id
        // wins over entId 7.
        assertThat(load.apply("goodsExposer.onQuery", MapAs.of("session", "{\"ent_id\":5,\"user_id\":9}", "entId", 7)))
                .extracting(row -> row.get("goodsName")).containsExactly("报表梨");
        assertThat(SpringContext.getSession()).extracting("ent_id", "user_id").containsExactly(5L, 9L);
        // An empty data source name takes the target from the method parameter; without a session
        // parameter, entId 7 becomes the session's ent_id.
        assertThat(load.apply("", MapAs.of("method", "goodsExposer.onQuery", "entId", 7))).hasSize(1);
        assertThat(SpringContext.getSession().getEnt_id()).isEqualTo(7L);
        // With a token and no session, the session's ent_id ends up 0 rather than 7.
        assertThat(load.apply("goodsExposer.onQuery", MapAs.of("token", "111", "entId", 7))).hasSize(1);
        assertThat(SpringContext.getSession().getEnt_id()).isZero();
        // a single row without the collection key is a row too
        assertThat(dataSource.loadReportData("exampleGoodsHandler.view", "loadReportData", MapAs.of("paramsObject", MapAs.of("goodsCode", "RPT-1"))))
                .extracting(row -> row.get("goodsName")).containsExactly("报表梨");
    }

    @Test
    void generateForATenantAddsItsColumnsOnce() {
        // A definition for tenant 5 whose SQL reads reportdefine itself, giving the columns dataId
        // and reportCode.
        jdbc.update("INSERT INTO reportdefine VALUES(9301,5,'TENANT','SELECT dataId,reportCode FROM reportdefine')");
        // Run twice; exactly two columns, each stamped entId 5, show that the second run added
        // nothing.
        iDasReport.generate(5L, "TENANT", "TENANT.ureport.xml", List.of());
        iDasReport.generate(5L, "TENANT", "TENANT.ureport.xml", List.of());
        assertThat(jdbc.queryForList("SELECT entId FROM reportcolumns WHERE reportId=9301", Long.class)).containsExactly(5L, 5L);
    }

    @Test
    void printTemplateIsPostedToTheReportServerOr93001() throws Exception {
        // Built from the exposer's models: the datasource targets goodsExposer through the
        // ampOpenapiService proxy, with one dataset for goods and one for its barcodes detail.
        goodsExposer.generatePrintTemplate(new JSONObject(MapAs.of("reportName", "goodsPrint")));
        assertThat(flat(stored("goodsPrint.ureport.xml"))).contains("<datasource name=\"datasourceName\"", "bean=\"goodsExposer\"", "proxy=\"ampOpenapiService\"")
                .containsPattern("<dataset name=\"goods\"[^>]*><field name=\"goodsId\"/><field name=\"goodsCode\"/>")
                .containsPattern("<dataset name=\"barcodes\"[^>]*><field name=\"goodsId\"/><field name=\"barcode\"/>");
        // a report server that answers with a body
        ClientHttpRequestFactory factory = restTemplate.getRequestFactory();
        // Binding the mock replaces the RestTemplate's request factory; the finally block puts the
        // saved factory back so later calls in the shared context do not reach the mock.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // The server answers with a body, and verify checks that the template was posted to
        // saveReportFile.
        server.expect(requestTo(endsWith("/ureport/designer/saveReportFile"))).andRespond(withSuccess("saved", MediaType.TEXT_PLAIN));
        try {
            goodsExposer.generatePrintTemplate(new JSONObject(MapAs.of("reportName", "answered")));
            server.verify();
        } finally {
            restTemplate.setRequestFactory(factory);
        }
        // the report server cannot store the file (a folder is in its place) and answers an error
        Files.createDirectories(Path.of(storeDir, "blocked.ureport.xml"));
        // A folder at the file's path makes the save fail with 500, and the call throws with the
        // store-prefixed file name in its message.
        assertThatThrownBy(() -> goodsExposer.generatePrintTemplate(new JSONObject(MapAs.of("reportName", "blocked"))))
                .hasMessageStartingWith("保存报表模板【mysql:blocked.ureport.xml】失败:500");
    }
}
