package com.dorritor.core.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.util.SpringContext;
import com.dorritor.core.CoreTest;
import com.dorritor.core.annotation.ModelProperty;
import com.dorritor.core.annotation.RepositoryRestComponent;
import com.dorritor.core.annotation.RestComponent;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.HtmlUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * The API console through the running program, with the example exposer "goodsExposer" (/goods) registered
 */
@CoreTest
class ApiConsoleTest {

    @Autowired
    private MockMvc mvc;

    // the controllers read the servlet path, which MockMvc leaves empty unless it is given
    private MockHttpServletRequestBuilder at(MockHttpServletRequestBuilder builder, String url) {
        // The servlet path is the URL without its query string, e.g.
        // "/swagger/goods/onInsert?method=goodsExposer.onInsert" gives "/swagger/goods/onInsert".
        return builder.servletPath(url.split("\\?")[0]);
    }

    /**
     * Requires status 200 and the given view, and reads the body as UTF-8 so the Chinese notes
     * compare correctly.
     */
    private String page(String url, String viewName) throws Exception {
        return mvc.perform(at(get(url), url)).andExpect(status().isOk()).andExpect(view().name(viewName))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * The status is not checked, so a failure answer is parsed like a success.
     */
    private JSONObject call(String path, String body) throws Exception {
        return JSON.parseObject(mvc.perform(at(post(path), path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    // the sample JSON in the page's editable box
    private JSONObject sample(String html) {
        // (?s) lets .* cross line breaks; the box escapes quotes as &quot;, so the text is
        // unescaped before parsing.
        return JSON.parseObject(HtmlUtils.htmlUnescape(html.replaceAll("(?s).*<textarea id=\"simple\"[^>]*>(.*?)</textarea>.*", "$1")));
    }

    @Test
    void indexPagesListEachRegisteredMethodWithLinkAndNote() throws Exception {
        String doc = page("/index.doc", "welcome");
        String htm = page("/index.htm", "welcome");
        // The doc page carries a timestamp in "yyyy-MM-dd HH:mm:ss" form.
        assertThat(doc).containsPattern("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
        // Each row holds the URL path, the method name and its note; onDelete is served at
        // /goods/remove because its annotation sets path "remove".
        String[][] rows = {{"/goods/onQuery", "onQuery", "商品查询"}, {"/goods/onInsert", "onInsert", "商品新增"},
                {"/goods/onUpdate", "onUpdate", "商品修改"}, {"/goods/remove", "onDelete", "商品删除"}};
        for (String[] row : rows) {
            String method = "goodsExposer." + row[1];
            // The doc page links to the swagger page with ?method=, while the htm page links to
            // the generate page.
            assertThat(doc).contains("<a href=\"http://localhost:80/swagger" + row[0] + "?method=" + method + "\">")
                    .contains(method + "</a></td><td>" + row[2] + "</td>");
            assertThat(htm).contains("<a href=\"http://localhost:80/generate/" + method + "\">")
                    .contains(method + "</a></td><td>" + row[2] + "</td>");
        }
    }

    @Test
    void generateShowsParametersResultsAndSampleElseFailure() throws Exception {
        String html = page("/generate/goodsExposer.onQuery", "coalesce");
        // the bean parameter "goods" expanded into its fields, with note, required mark and default value
        assertThat(html).contains("<h4>goods com.dorritor.core.example.ExampleGoods</h4>")
                .contains("<td>goodsCode</td><td>class java.lang.String</td><td>商品编码</td><td>*必须</td><td>G001</td>")
                .contains("<td>price</td>", "<td>barcodes</td>")
                .contains("<td>goodsName</td><td>java.lang.String</td><td>商品名称</td>")
                .contains("{&quot;goods&quot;:{&quot;goodsCode&quot;:&quot;G001&quot;}}")
                .contains("data-url=\"http://localhost:80/goods/onQuery?method=goodsExposer.onQuery\"");
        // an annotated parameter without a default value gets its type's default
        assertThat(page("/generate/consoleProbeExposer.onEcho", "coalesce")).contains("<td>count</td><td>java.lang.Integer</td><td>数量</td><td></td><td>1</td>");
        // An unknown bean name gives the failure view.
        assertThat(page("/generate/nobean.onQuery", "failure")).contains("未找到【nobean】对应Bean");
        // A name without ".method" also gives the failure view.
        assertThat(page("/generate/goodsExposer", "failure")).contains("【goodsExposer】错误");
    }

    @Test
    void swaggerShowsParameterTableAndSampleElseFailure() throws Exception {
        String html = page("/swagger/goods/onInsert?method=goodsExposer.onInsert", "swagger");
        assertThat(html).contains("<td>goods</td><td>com.dorritor.core.example.ExampleGoods</td>")
                .contains("data-url=\"http://localhost:80/goods/onInsert?method=goodsExposer.onInsert\"");
        JSONObject sample = sample(html);
        assertThat(sample.getJSONObject("goods").getString("goodsCode")).isEqualTo("G001");

        // each typed parameter gets a value of its type, a Date in the page's format
        html = page("/swagger/probe/onEcho?method=consoleProbeExposer.onEcho", "swagger");
        sample = sample(html);
        // A String parameter gets "", a JSONObject {} and a JSONArray [].
        assertThat(sample.getString("name")).isEmpty();
        // an annotated parameter without a default value gets its type's default
        assertThat(sample.getInteger("count")).isEqualTo(1);
        assertThat(sample.getString("day")).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
        assertThat(sample.getJSONObject("extra")).isEmpty();
        assertThat(sample.getJSONArray("rows")).isEmpty();

        // A method the bean does not have gives the failure view, naming both the path and the
        // method.
        assertThat(page("/swagger/goods/nothing?method=goodsExposer.nothing", "failure"))
                .contains("路径【/goods/nothing】匹配方法【goodsExposer.nothing】未找到");
    }

    @Test
    void postToRegisteredPathRunsTheMethodAndAnswersItsServiceResponse() throws Exception {
        // paging left on this thread by an earlier request is not carried into the call
        SpringContext.putPageno(3);
        JSONObject inserted = call("/goods/onInsert", "{\"goods\":{\"goodsCode\":\"C301\",\"goodsName\":\"梨\",\"price\":2.5}}");
        assertThat(inserted.getString("returncode")).isEqualTo("0");
        // The page number is cleared once the call returns.
        assertThat(SpringContext.getPageno()).isNull();

        JSONObject queried = call("/goods/onQuery", "{\"goods\":{\"goodsCode\":\"C301\"}}");
        assertThat(queried.getString("returncode")).isEqualTo("0");
        // Rows come back under the collection name "goods", and goodsId is the key the handler
        // assigned on insert.
        JSONArray rows = queried.getJSONObject("data").getJSONArray("goods");
        assertThat(rows).hasSize(1);
        assertThat(rows.getJSONObject(0)).containsEntry("goodsName", "梨").containsKey("goodsId");

        // a body the method cannot take: a failure answer, not an error page
        assertThat(call("/goods/onQuery", "{\"goods\":\"C301\"}").getString("returncode")).isEqualTo("500");
    }

    @Test
    void sampleAndDemoPagesRender() throws Exception {
        assertThat(page("/sample/any", "coalesce")).contains("goodsExposerImpl.onQuery", "商品基本资料查询API", "<td>name_0</td>");
        // the views render with none of their model keys
        for (String name : new String[]{"welcome", "coalesce", "swagger", "failure"}) {
            // Each view must render to its end.
            assertThat(page("/demo/" + name, name)).contains("</html>");
        }
    }
}

/**
 * A component whose parameters take each typed branch of the swagger page's sample JSON
 * (top-level: Spring Boot's test scan leaves out classes nested in test classes)
 */
@Component("consoleProbeExposer")
@RepositoryRestComponent(path = "/probe")
class ApiConsoleProbeExposer {
    /**
     * Returns the name it was given; the parameters cover String, annotated Integer, Date,
     * JSONObject and JSONArray.
     */
    @RestComponent(note = "类型参数示例")
    public ServiceResponse onEcho(String name, @ModelProperty(note = "数量") Integer count, Date day, JSONObject extra, JSONArray rows) {
        return ServiceResponse.buildSuccess(name);
    }
}
