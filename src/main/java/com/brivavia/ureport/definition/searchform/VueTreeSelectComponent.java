/*
 * Renders a multi-select treeselect input whose choices form a tree, plus the script that reads
 * the selection back. inputHtml writes the markup and builds flat maps from dataset rows or
 * configured options. VueTreeDataParser turns those maps into tree data, and two VueThreadLocal
 * variables are registered: <name>.value for the selection and <name>.options for the tree. initJs
 * reads <name>.value, so the .value suffix must match across the markup, the registration and the
 * script.
 */
package com.brivavia.ureport.definition.searchform;

import com.alibaba.fastjson.JSON;
import com.brivavia.ureport.Utils;
import com.brivavia.ureport.build.Dataset;
import com.brivavia.ureport.exception.DatasetUndefinitionException;
import com.google.common.base.Joiner;
import com.product.util.MapAs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class VueTreeSelectComponent extends InputComponent {
	private boolean useDataset;
	private String dataset;

	private String labelField;
	private String codeField;
	private String parentField;
	private List<Option> options;

	String inputHtml(RenderContext context) {
		String name = getBindParameter();
		List<String> dataList = new ArrayList<>();

		// The closing tag follows at once because choices are bound through :options instead of
		// being written as child elements.
		dataList.add("<treeselect v-model=\"" + name + ".value\" :multiple=\"true\" :options=\"" + name + ".options\" :value-consists-of=\"valueConsistsOf\" :style=\"{width:'100%'}\" @input=\"handleTreeSelectChange\">");
		dataList.add("</treeselect>");
		if (useDataset && StringUtils.isNotBlank(dataset)) {
			System.out.println("构建dataset数据");
			Dataset ds = context.getDataset(dataset);
			if (ds == null) {
				throw new DatasetUndefinitionException(dataset);
			}

			List<Map<String, Object>> listMap = new ArrayList<>();
			for (Object obj : ds.getData()) {
				Object label = Utils.getProperty(obj, labelField);
				Object code = Utils.getProperty(obj, codeField);
				Object parent = Utils.getProperty(obj, parentField);

				// The keys are the configured field names themselves, so buildTreeData receives
				// those same names to find the label, code and parent in each map.
				Map<String, Object> currentMap = MapAs.of(labelField, label, codeField, code, parentField, parent);
				listMap.add(currentMap);
			}
			// flat rows are turned into the tree structure the treeselect options expect
			Object response = VueTreeDataParser.buildTreeData(listMap, codeField, labelField, parentField);
			System.out.println("--->" + JSON.toJSONString(response));
			System.out.println(String.format("增加变量:%1$s", name));
			// The selection variable is registered without a value, and the options variable is
			// registered with the built tree.
			VueThreadLocal.addVueVariable(name + ".value");
			VueThreadLocal.addVueVariable(name + ".options", response);
		} else {
			System.out.println("构建options数据");
			List<Map<String, Object>> listMap = new ArrayList<>();
			for (Option option : options) {
				// Static options carry no parent field, so "value" is passed as both the code key
				// and the parent key when the tree is built.
				listMap.add(MapAs.of("value", option.getValue(), "label", option.getLabel()));
			}
			VueThreadLocal.addVueVariable(name + ".value");
			VueThreadLocal.addVueVariable(name + ".options", VueTreeDataParser.buildTreeData(listMap, "value", "label", "value"));
		}
		return Joiner.on("\n").join(dataList);
	}

	//方法独立出来，每个子类有自己的实现方式
	public String initJs(RenderContext context) {
		String name = getBindParameter();
		StringBuilder sb = new StringBuilder();

		sb.append("formElements.push(");
		sb.append("   function(){");
		sb.append("       if(''===\'" + name + "\'){");
		sb.append("          alert('文本框未绑定查询参数名，不能进行查询操作!');");
		sb.append("          throw '文本框未绑定查询参数名，不能进行查询操作!'");
		sb.append("        }");
		// Example: name "area" with value ["1","2"] sends {"area":"1,2"}.
		sb.append("        var response = data." + name + ".value.join(',');");
		sb.append("        return {\"" + name + "\":response}");
		sb.append("   }");
		sb.append(");");

		return sb.toString();
	}
}
