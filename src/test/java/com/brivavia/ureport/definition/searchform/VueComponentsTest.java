/*
 * Renders the i-select and tree-select search components against a RenderContext that holds one
 * dataset, areas, of six flat rows, and checks the HTML, the init JS and the Vue data. Rendering
 * writes each component's Vue data into VueThreadLocal under its bind parameter, so vueData()
 * reads what the latest renders left behind. The clear after each test keeps one test's data out
 * of the next. The parse helper goes through VueTreeSelectParser, so the tree-select tests also
 * cover reading attributes from the element.
 */
package com.brivavia.ureport.definition.searchform;

import com.alibaba.fastjson.JSON;
import com.brivavia.ureport.build.Dataset;
import com.brivavia.ureport.exception.DatasetUndefinitionException;
import com.product.util.MapAs;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

class VueComponentsTest {

    // flat rows: a child before its parent, a self-parent row, a row whose parent is no row's code
    private static final List<Map<String, Object>> ROWS = List.of(
            MapAs.of("code", "a", "name", "A", "parent", null),
            MapAs.of("code", "a11", "name", "A11", "parent", "a1"),
            MapAs.of("code", "a1", "name", "A1", "parent", "a"),
            MapAs.of("code", "b", "name", "B", "parent", "b"),
            MapAs.of("code", "c", "name", "C", "parent", "x"),
            MapAs.of("code", "a2", "name", "A2", "parent", "a"));

    /**
     * JUnit makes a new instance for each test method, so each test gets its own context over the
     * same rows.
     */
    private final RenderContext context = new RenderContext(new Dataset("areas", ROWS));

    @AfterEach
    void clearVueData() {
        VueThreadLocal.clear();
    }

    // a <tree-select> as ReportComponentWriter writes it
    private static VueTreeSelectComponent parse(String attributes, String body) throws Exception {
        // The fixed attributes set the label, type, label position and the bind parameter area;
        // callers add either a dataset or options.
        String xml = "<tree-select label=\"区域\" type=\"tree-select\" label-position=\"top\" bind-parameter=\"area\" "
                + attributes + ">" + body + "</tree-select>";
        return new VueTreeSelectParser().parse(DocumentHelper.parseText(xml).getRootElement());
    }

    /**
     * A value field of two comma-separated names sets code and then parent; a single name sets
     * both.
     */
    private static String dataset(String valueField) {
        return "use-dataset=\"true\" dataset=\"areas\" label-field=\"name\" value-field=\"" + valueField + "\"";
    }

    /**
     * Binds city with code as the value and name as the label; useDataset chooses between the
     * dataset rows and the options.
     */
    private static VueISelectComponent iSelect(boolean useDataset, List<Option> options) {
        VueISelectComponent select = new VueISelectComponent();
        select.setBindParameter("city");
        select.setUseDataset(useDataset);
        select.setDataset("areas");
        select.setLabelField("name");
        select.setValueField("code");
        select.setOptions(options);
        return select;
    }

    private static Option option(String label, String value) {
        Option option = new Option();
        option.setLabel(label);
        option.setValue(value);
        return option;
    }

    private static String vueData() {
        return JSON.toJSONString(VueThreadLocal.getVueData());
    }

    @Test
    void iSelectRendersOneOptionPerDatasetRowOrPerOption() {
        // One i-option per row in row order with no nesting, and the selection starts as an empty
        // array under city.
        VueISelectComponent select = iSelect(true, null);
        assertThat(select.inputHtml(context).split("\n")).containsExactly(
                "<i-select v-model=\"city\" id='" + context.buildComponentId(select)
                        + "' name='city' multiple style=\"width: 100%\" @on-change=\"handleListSelectChange\">",
                "<i-option value='a' >A</i-option>", "<i-option value='a11' >A11</i-option>",
                "<i-option value='a1' >A1</i-option>", "<i-option value='b' >B</i-option>",
                "<i-option value='c' >C</i-option>", "<i-option value='a2' >A2</i-option>", "</i-select>");
        // The init JS sends the selection as one comma-joined string; for example, ["a","b"]
        // becomes "a,b".
        assertThat(select.initJs(context)).contains("var response = data.city.join(',');", "return {\"city\":response}");
        assertThat(vueData()).isEqualTo("{\"city\":[]}");

        // options instead of a dataset; quotes and markup are written as text
        assertThat(iSelect(false, List.of(option("X", "x"), option("<b>Y</b>", "y'1"))).inputHtml(context))
                .contains("<i-option value='x' >X</i-option>\n<i-option value='y&#39;1' >&lt;b&gt;Y&lt;/b&gt;</i-option>\n</i-select>")
                .doesNotContain(">A</i-option>");
    }

    @Test
    void treeSelectBindsValueAndNestedOptionsFromDatasetRows() throws Exception {
        // Traced: a has no parent, so it is a root; a11 names a1, which comes later, yet still
        // lands under a1; b is its own parent and c names x, which no row has, so both are roots;
        // a2 follows a1 under a.
        VueTreeSelectComponent tree = parse(dataset("code,parent"), "");
        // The tree binds area.value and area.options, and both are kept under area in the Vue
        // data.
        assertThat(tree.inputHtml(context)).startsWith("<treeselect v-model=\"area.value\" :multiple=\"true\" :options=\"area.options\"");
        assertThat(tree.initJs(context)).contains("var response = data.area.value.join(',');", "return {\"area\":response}");
        // roots: blank parent, self-parent, parent that is no row's code; nesting independent of row order; row order kept
        assertThat(vueData()).isEqualTo("{\"area\":{\"value\":[],\"options\":["
                + "{\"id\":\"a\",\"label\":\"A\",\"children\":[{\"id\":\"a1\",\"label\":\"A1\",\"children\":[{\"id\":\"a11\",\"label\":\"A11\"}]},"
                + "{\"id\":\"a2\",\"label\":\"A2\"}]},{\"id\":\"b\",\"label\":\"B\"},{\"id\":\"c\",\"label\":\"C\"}]}}");
    }

    @Test
    void oneValueFieldIsCodeAndParentSoEveryRowIsARoot() throws Exception {
        // With code as both fields every row is its own parent, so all six rows are roots in row
        // order and none carries a children key.
        VueTreeSelectComponent tree = parse(dataset("code"), "");
        assertThat(tree).extracting(VueTreeSelectComponent::getCodeField, VueTreeSelectComponent::getParentField)
                .containsExactly("code", "code");
        tree.inputHtml(context);
        // Rendering alone fills the Vue data; the returned HTML is not needed for this check.
        assertThat(vueData()).isEqualTo("{\"area\":{\"value\":[],\"options\":[{\"id\":\"a\",\"label\":\"A\"},"
                + "{\"id\":\"a11\",\"label\":\"A11\"},{\"id\":\"a1\",\"label\":\"A1\"},{\"id\":\"b\",\"label\":\"B\"},"
                + "{\"id\":\"c\",\"label\":\"C\"},{\"id\":\"a2\",\"label\":\"A2\"}]}}");
    }

    @Test
    void parserReadsTheTreeSelectElement() throws Exception {
        VueTreeSelectParser parser = new VueTreeSelectParser();
        // This parser claims only the element name tree-select.
        assertThat(parser.support("tree-select")).isTrue();
        assertThat(parser.support("input-select")).isFalse();

        // label-position top becomes LabelPosition.top, use-dataset becomes a boolean, and
        // code,parent splits into the code and parent fields.
        assertThat(parse(dataset("code,parent"), "")).extracting(VueTreeSelectComponent::getLabel,
                VueTreeSelectComponent::getBindParameter, VueTreeSelectComponent::getType,
                VueTreeSelectComponent::getLabelPosition, VueTreeSelectComponent::isUseDataset,
                VueTreeSelectComponent::getDataset, VueTreeSelectComponent::getLabelField,
                VueTreeSelectComponent::getCodeField, VueTreeSelectComponent::getParentField)
                .containsExactly("区域", "area", "tree-select", LabelPosition.top, true, "areas", "name", "code", "parent");

        // options instead of a dataset
        VueTreeSelectComponent withOptions = parse("", "<option label=\"X\" value=\"x\"/><option label=\"Y\" value=\"y\"/>");
        // Without a use-dataset attribute the component falls back to the child option elements,
        // read in order.
        assertThat(withOptions.isUseDataset()).isFalse();
        assertThat(withOptions.getDataset()).isNull();
        assertThat(withOptions.getOptions()).extracting(Option::getLabel, Option::getValue)
                .containsExactly(tuple("X", "x"), tuple("Y", "y"));
        withOptions.inputHtml(context);
        // Each option becomes a root node whose id is its value and whose label is its label.
        assertThat(vueData()).isEqualTo("{\"area\":{\"value\":[],\"options\":[{\"id\":\"x\",\"label\":\"X\"},{\"id\":\"y\",\"label\":\"Y\"}]}}");
    }

    @Test
    void undefinedDatasetIsRefused() throws Exception {
        // A context with no dataset named areas makes both components throw with that name in the
        // message, instead of rendering empty.
        RenderContext empty = new RenderContext();
        assertThatThrownBy(() -> iSelect(true, null).inputHtml(empty)).isInstanceOf(DatasetUndefinitionException.class)
                .hasMessageContaining("areas");
        VueTreeSelectComponent tree = parse(dataset("code,parent"), "");
        assertThatThrownBy(() -> tree.inputHtml(empty)).isInstanceOf(DatasetUndefinitionException.class)
                .hasMessageContaining("areas");
    }
}
