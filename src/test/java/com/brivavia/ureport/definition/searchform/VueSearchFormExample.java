package com.brivavia.ureport.definition.searchform;

import com.alibaba.fastjson.JSON;
import com.brivavia.ureport.build.Dataset;
import com.product.util.MapAs;

import java.util.List;

import org.dom4j.DocumentHelper;

/**
 * The report engine's part for the Vue search form: reads a tree-select, renders it and an i-select
 * with a dataset of flat rows, prints their HTML, init JS and the form's Vue data.
 * mvn -q test-compile exec:java -Dexec.mainClass=com.brivavia.ureport.definition.searchform.VueSearchFormExample -Dexec.classpathScope=test
 */
public class VueSearchFormExample {

    public static void main(String[] args) throws Exception {
        // the <tree-select> as ReportComponentWriter writes it into the report's search form
        String xml = "<tree-select label=\"区域\" type=\"tree-select\" label-position=\"left\" bind-parameter=\"area\""
                + " use-dataset=\"true\" dataset=\"areas\" label-field=\"name\" value-field=\"code,parent\"/>";
        // As in the test, value-field "code,parent" is read as the code field followed by the
        // parent field.
        VueTreeSelectComponent treeSelect = new VueTreeSelectParser().parse(DocumentHelper.parseText(xml).getRootElement());

        // an i-select over the same rows, as ReportComponentWriter.createVueISelectInput sets it up
        VueISelectComponent iSelect = new VueISelectComponent();
        iSelect.setBindParameter("city");
        iSelect.setLabel("城市");
        iSelect.setUseDataset(true);
        iSelect.setDataset("areas");
        iSelect.setLabelField("name");
        iSelect.setValueField("code");

        // The tree built from these rows is east > sh > pd, then east > hz, with north as a second
        // root.
        RenderContext context = new RenderContext(new Dataset("areas", List.of(
                MapAs.of("code", "east", "name", "华东", "parent", null),
                MapAs.of("code", "sh", "name", "上海", "parent", "east"),
                MapAs.of("code", "pd", "name", "浦东", "parent", "sh"),
                MapAs.of("code", "hz", "name", "杭州", "parent", "east"),
                MapAs.of("code", "north", "name", "华北", "parent", null))));
        // The finally block clears the Vue data from the main thread even when rendering throws.
        try {
            System.out.println("tree-select HTML:\n" + treeSelect.inputHtml(context));
            System.out.println("tree-select JS:\n" + treeSelect.initJs(context));
            System.out.println("i-select HTML:\n" + iSelect.inputHtml(context));
            System.out.println("i-select JS:\n" + iSelect.initJs(context));
            // Printed last because the inputHtml calls above fill it. It holds both the "area" and
            // the "city" entries.
            System.out.println("Vue data:\n" + JSON.toJSONString(VueThreadLocal.getVueData()));
        } finally {
            VueThreadLocal.clear();
        }
    }
}
