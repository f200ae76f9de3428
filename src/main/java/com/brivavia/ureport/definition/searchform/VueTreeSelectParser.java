/*
 * Reads a tree-select element of the form definition into a VueTreeSelectComponent. It copies the
 * common input attributes, the dataset binding when use-dataset is present, and any child option
 * elements. support makes this parser handle only elements named "tree-select".
 */
package com.brivavia.ureport.definition.searchform;

import com.brivavia.ureport.parser.impl.searchform.FormParser;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component("ureport.restVueTreeSelectParser")
public class VueTreeSelectParser implements FormParser<VueTreeSelectComponent> {
	@Override
	public VueTreeSelectComponent parse(Element element) {
		VueTreeSelectComponent treeSelect = new VueTreeSelectComponent();
		treeSelect.setBindParameter(element.attributeValue("bind-parameter"));
		treeSelect.setLabel(element.attributeValue("label"));
		treeSelect.setType(element.attributeValue("type"));
		// Enum valueOf throws if label-position is missing or does not name a LabelPosition
		// constant.
		treeSelect.setLabelPosition(LabelPosition.valueOf(element.attributeValue("label-position")));
		String useDataset = element.attributeValue("use-dataset");
		if (StringUtils.isNotBlank(useDataset)) {
			// Any text other than "true", ignoring case, gives false, but the dataset and field
			// attributes are still read.
			treeSelect.setUseDataset(Boolean.valueOf(useDataset));
			treeSelect.setDataset(element.attributeValue("dataset"));
			treeSelect.setLabelField(element.attributeValue("label-field"));

			// value-field holds "codeField,parentField"; a single field is used for both
			String valueField = element.attributeValue("value-field");
			if (!StringUtils.isEmpty(valueField)) {
				// Examples: "id, pid" gives code id and parent pid; "id" gives id for both; any
				// entries after the second are ignored.
				List<String> dataList = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(valueField);
				if (dataList.size() > 1) {
					treeSelect.setCodeField(dataList.get(0));
					treeSelect.setParentField(dataList.get(1));
				} else if (dataList.size() > 0) {
					treeSelect.setCodeField(dataList.get(0));
					treeSelect.setParentField(dataList.get(0));
				} else {
					// Reached when the text splits to nothing, such as ","; the raw text is then
					// kept for both fields.
					treeSelect.setCodeField(valueField);
					treeSelect.setParentField(valueField);
				}
			} else {
				// A null or empty value-field is copied into both fields unchanged.
				treeSelect.setCodeField(valueField);
				treeSelect.setParentField(valueField);
			}
		}

		List<Option> options = new ArrayList<Option>();
		// Options are collected whether or not a dataset is used; only children named option
		// count, and other elements are skipped.
		for (Object obj : element.elements()) {
			if (obj != null && obj instanceof Element) {
				Element ele = (Element) obj;
				if (ele.getName().equals("option")) {
					Option option = new Option();
					options.add(option);
					option.setLabel(ele.attributeValue("label"));
					option.setValue(ele.attributeValue("value"));
				}
			}
		}
		treeSelect.setOptions(options);

		return treeSelect;
	}

	public boolean support(String name) {
		return name.equals("tree-select");
	}
}
