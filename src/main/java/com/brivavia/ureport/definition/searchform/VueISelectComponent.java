/*
 * Renders a multiple-choice i-select form input and the script that reads its value back.
 * inputHtml writes the select markup with one option per dataset row or per configured Option, and
 * registers the bound name with VueThreadLocal. initJs pushes a function onto formElements that
 * joins the selected values under that same name, so both depend on getBindParameter().
 */
package com.brivavia.ureport.definition.searchform;

import com.brivavia.ureport.Utils;
import com.brivavia.ureport.build.Dataset;
import com.brivavia.ureport.exception.DatasetUndefinitionException;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

@Data
public class VueISelectComponent extends InputComponent {
	/**
	 * Rows come from the named dataset only when this is true and dataset is non-blank; otherwise
	 * options is iterated and must not be null.
	 */
	private boolean useDataset;
	private String dataset;

	private String labelField;
	private String valueField;
	private List<Option> options;

	String inputHtml(RenderContext context) {
		String name = getBindParameter();
		List<String> dataList = new ArrayList<>();

		// Both v-model and name use the bind parameter, so the selection lands in data.<name>,
		// which is where initJs reads it.
		dataList.add("<i-select v-model=\"" + name + "\" id='" + context.buildComponentId(this) + "' name='" + getBindParameter() + "' multiple style=\"width: 100%\" @on-change=\"handleListSelectChange\">");
		if (useDataset && StringUtils.isNotBlank(dataset)) {
			System.out.println("构建dataset数据");
			Dataset ds = context.getDataset(dataset);
			// A dataset name that the render context cannot resolve fails the whole render.
			if (ds == null) {
				throw new DatasetUndefinitionException(dataset);
			}
			for (Object obj : ds.getData()) {
				Object label = Utils.getProperty(obj, labelField);
				Object value = Utils.getProperty(obj, valueField);
				// String.valueOf turns a missing property into the text "null" before it is
				// escaped.
				dataList.add("<i-option value='" + HtmlUtils.htmlEscape(String.valueOf(value)) + "' >" + HtmlUtils.htmlEscape(String.valueOf(label)) + "</i-option>");
			}
		} else {
			System.out.println("构建options数据");
			for (Option option : options) {
				String value = option.getValue();
				dataList.add("<i-option value='" + HtmlUtils.htmlEscape(String.valueOf(value)) + "' >" + HtmlUtils.htmlEscape(String.valueOf(option.getLabel())) + "</i-option>");
			}
		}
		dataList.add("</i-select>");
		System.out.println(String.format("增加变量:%1$s", name));
		VueThreadLocal.addVueVariable(name);

		return Joiner.on("\n").join(dataList);
	}

	//方法独立出来，每个子类有自己的实现方式
	public String initJs(RenderContext context){
		String name=getBindParameter();
		StringBuilder sb=new StringBuilder();

		sb.append("formElements.push(");
		sb.append("   function(){");
		sb.append("       if(''==='"+name+"'){");
		sb.append("          alert('文本框未绑定查询参数名，不能进行查询操作!');");
		sb.append("          throw '文本框未绑定查询参数名，不能进行查询操作!'");
		sb.append("        }");
		// Example: with name "dept" and selections ["a","b"], the query receives {"dept":"a,b"}.
		sb.append("        var response = data."+name+".join(',');");
		sb.append("        return {\""+name+"\":response}");
		sb.append("   }");
		sb.append(");");

		return sb.toString();
	}
}
