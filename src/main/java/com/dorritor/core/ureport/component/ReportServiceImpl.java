/*
 * Builds a report definition in code from a parameter list and a list of response columns, then
 * writes it as template XML to a stream or a file. Every generate overload ends in the
 * nine-argument version. That version assembles the search form, one bean dataset, one Spring-bean
 * datasource, a default-styled grid and paper, then passes the definition to writerXML. Parameters
 * are flattened by parameterCombine through the onBeforeGenerateSearchForm hook before the search
 * form is built. Response maps become grid column maps through onConvertField.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.CellStyle;
import com.brivavia.ureport.definition.Paper;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.dataset.DatasetDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.searchform.SearchForm;
import com.product.util.MapAs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReportServiceImpl extends AbstractReportService {
	private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

	/**
	 * 参数合并，处理List自动转换为简化参数
	 * @param paramsList
	 * @return
	 */
	private List<Map<String, Object>> parameterCombine(List<Map<String, Object>> paramsList) {
		// Entries with a null value are dropped and plain values are kept as they are. A list
		// value is replaced by its items, each renamed with the parent name as a prefix. For
		// example, name "user" with value [{name:"id"},{name:"age"}] yields two maps named
		// "user.id" and "user.age". The list's elements must be maps.
		List<Map<String, Object>> response = new ArrayList<>();
		for (Map<String, Object> paramsMap : paramsList) {
			String itemName = TypeUtils.castToString(paramsMap.get("name"));
			Object value = paramsMap.get("value");
			if (value != null) {
				if (value instanceof List<?>) {
					// 列表参数处理
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) value;
					for (Map<String, Object> itemMap : dataList) {
						String childName = TypeUtils.castToString(itemMap.get("name"));
						// The item map is renamed in place, so the caller's nested maps change as
						// well.
						itemMap.put("name", String.format("%1$s.%2$s", itemName, childName));
					}
					response.addAll(dataList);
				} else {
					response.add(paramsMap);
				}
			}
		}
		return response;
	}

	@Override
	protected List<Map<String, Object>> onBeforeGenerateSearchForm(List<Map<String, Object>> paramsList) {
		return parameterCombine(paramsList);
	}
	/**
	 * <pre>
	 * 	获取全部字段生成器
	 * </pre>
	 * @param dataList
	 * @param dsName
	 * @return
	 */
	protected List<Map<String, Object>> onConvertField(List<Map<String, Object>> dataList,String dsName) {
		// Maps each entry's name and desc to colName and colText, and tags every map with the
		// dataset name so grid cells bind to that dataset. The output has one map per input entry,
		// in the same order.
		List<Map<String, Object>> response = new ArrayList<>();
		// 遍历内容
		for (Map<String, Object> itemMap : dataList) {
			Map<String, Object> dataMap = MapAs.of(//
					"colName", itemMap.get("name"), //
					"colText", itemMap.get("desc"), //
					"dsName", dsName//
			);
			response.add(dataMap);
		}
		return response;
	}
	/**
	 * <pre>
	 * 	生成报表
	 * </pre>
	 * @param reportName 报表名称，例：example.ureport.xml
	 * @param outStream 报表输出OutStream
	 * @param entId 租户ID
	 * @param datasouceName 数据源名称
	 * @param paramsList 参数集合
	 * @param responseList 响应集合Map<String,Object>[name,desc]
	 */
	public void generate(String reportName, OutputStream outStream, Long entId, String datasouceName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) {
		// Uses the built-in bean name and loadReportData both as the method and as the dataset
		// name.
		this.generate(reportName, outStream, entId, "beanBuildinDataSource", "loadReportData", datasouceName, "loadReportData", paramsList, responseList);
	}
	/**
	 * <pre>
	 * 	生成报表
	 * </pre>
	 * @param reportName 报表名称，例：example.ureport.xml
	 * @param fileName 报表输出文件
	 * @param entId 租户ID
	 * @param datasouceName 数据源名称
	 * @param paramsList 参数集合
	 * @param responseList 响应集合Map<String,Object>[name,desc]
	 * @throws IOException 
	 */
	public void generate(String reportName, String fileName, Long entId, String datasouceName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) throws IOException {
		// Creates the file if it is absent; an existing file is truncated by FileOutputStream. The
		// stream is closed in finally even if generation throws.
		File f = new File(fileName);
		if (!f.exists()) {
			f.createNewFile();
		}
		FileOutputStream osw = new FileOutputStream(f);
		try {
			generate(reportName, osw, entId, "beanBuildinDataSource", "loadReportData", datasouceName, "loadReportData", paramsList, responseList);
		} finally {
			osw.close();
		}
	}
	/**
	 * <pre>
	 * 	生成报表
	 * </pre>
	 * @param reportName 报表名称，例：example.ureport.xml
	 * @param outStream 报表输出OutStream
	 * @param entId 租户ID
	 * @param beanName Bean名称
	 * @param methodName 方法名称
	 * @param datasouceName 数据源名称
	 * @param datasetName 数据集名称
	 * @param paramsList 参数集合
	 * @param responseList 响应集合Map<String,Object>[name,desc]
	 */
	public void generate(String reportName, OutputStream outStream, Long entId, String beanName, String methodName, String datasouceName, String datasetName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) {
		log.debug("generate: reportName:{} beanName:{} methodName:{} datasouceName:{} datasetName:{} params:{} output:{}", reportName, beanName, methodName, datasouceName, datasetName, JSON.toJSONString(paramsList), JSON.toJSONString(responseList));
		// 模板定义
		ReportDefinition report = new ReportDefinition();
		// 搜索表单
		SearchForm searchForm = generateSearchForm(entId, paramsList);
		report.setSearchForm(searchForm);
		// dataset
		List<Field> fields = new ArrayList<Field>();
		// fields starts empty here and is filled only after the grid is built below.
		DatasetDefinition dataset = getBeanDatasetDefinition(datasetName, methodName, fields);
		List<DatasetDefinition> datasets = Arrays.asList(dataset);
		// 数据源
		List<DatasourceDefinition> datasources = new ArrayList<DatasourceDefinition>();
		// A single datasource wraps the single dataset built above.
		DatasourceDefinition dataSource = getSpringBeanDataSource(datasouceName, beanName, datasets);
		datasources.add(dataSource);
		// 数据源定义
		setDataSource(report, datasources);
		// 默认单元格样式
		CellStyle style = getDefaultCellStyle();
		// 表格字段别名处理
		List<Map<String, Object>> columnList = onConvertField(responseList, datasetName);
		// 生成表格
		List<Field> fieldList = getDefaultGrid(report, style, columnList, null, null);
		// Adds the grid's fields to the same list that was handed to getBeanDatasetDefinition
		// above.
		fields.addAll(fieldList);
		// 页面设置
		Paper paper = getDefaultPaper();
		setPaper(report, paper);
		// writerXML writes to outStream but does not close it; the caller owns the stream.
		report.setReportFullName(reportName);
		// 生成模板的代码
		writerXML(report, outStream);
	}
	

}
