/*
 * Builds a ureport ReportDefinition from report metadata held in the reportdefine, reportconds and
 * reportcolumns tables, writes it as XML and saves it through the FileReportProvider bean. The
 * four-argument generate loads the report row, its search conditions and its result columns,
 * inserting default rows into reportcolumns for query columns that have none yet. It then collects
 * every dataset code named by a colDataset and hands everything to the six-argument generate. That
 * method builds the search form, one Spring-bean datasource, one dataset per code and the grid,
 * then serialises the definition. All queries share the injected JdbcTemplate, and column inserts
 * take their ids from the shared flakeID.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.JSON;
import com.brivavia.ureport.definition.CellStyle;
import com.brivavia.ureport.definition.Paper;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.dataset.DatasetDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.searchform.LabelPosition;
import com.brivavia.ureport.definition.searchform.Option;
import com.brivavia.ureport.definition.searchform.SearchForm;
import com.brivavia.ureport.provider.report.file.FileReportProvider;
import com.product.exception.ServiceRuntimeException;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.dorritor.core.ureport.service.ReportService;
import com.dorritor.core.util.ParserUtils;
import com.dorritor.core.util.SnowFlakeID;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class IDasReportServiceImpl extends AbstractReportService implements ReportService {

	private static final Logger log = LoggerFactory.getLogger(IDasReportServiceImpl.class);

	private JdbcTemplate jdbcTemplate;

	/**
	 * Supplies the dataId of each row that initColumnConfig inserts.
	 */
	private SnowFlakeID flakeID;

	public IDasReportServiceImpl(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		this.flakeID = new SnowFlakeID(2L, 3L);
	}

	@Override
	public String getBusinessType() {
		return "iDas";
	}

	/**
	 * Creates a new NamedParameterJdbcTemplate over the shared JdbcTemplate on every call, so
	 * named-parameter updates use the same connection source as the plain queries.
	 */
	public NamedParameterJdbcTemplate getJdbcNameTemplate() {
		return new NamedParameterJdbcTemplate(jdbcTemplate);
	}

	@Override
	protected List<Map<String, Object>> onBeforeGenerateSearchForm(List<Map<String, Object>> paramsList) {
		return paramsList;
	}

	/**
	 * Keeps only the listed column keys of each row in a new map and stamps every map with the
	 * given dsName, so each grid column is bound to that dataset.
	 */
	protected List<Map<String, Object>> onConvertField(List<Map<String, Object>> dataList, String dsName) {
		List<Map<String, Object>> response = new ArrayList<>();
		for (Map<String, Object> itemMap : dataList) {
			Map<String, Object> dataMap = MapAs.of("colName", itemMap.get("colName"), "colText", itemMap.get("colText"),
				"dsName", dsName, "colDataset", itemMap.get("colDataset"), "colKeyField", itemMap.get("colKeyField"),
				"colValueField", itemMap.get("colValueField"));
			dataMap.put("colAlign", itemMap.get("colAlign"));
			dataMap.put("colFormat", itemMap.get("colFormat"));
			response.add(dataMap);
		}
		return response;
	}

	/**
	 * Returns an empty list if any of colDataset, labelField or valueField is empty; otherwise it
	 * strips a leading "RDS_" to find the dictionary report, e.g. "RDS_DEPT" becomes "DEPT", and
	 * throws if no reportdefine row matches.
	 */
	protected List<Option> getOptions(Long entId, String fieldName, String colDataset, String labelField, String valueField) {
		List<Option> response = new ArrayList<>();
		if (StringUtils.isEmpty(colDataset) || StringUtils.isEmpty(labelField) || StringUtils.isEmpty(valueField)) {
			log.info("请求{}字典信息空，不予处理", fieldName);
			return response;
		}
		String reportCode = colDataset;
		if (reportCode.startsWith("RDS_")) {
			reportCode = reportCode.substring(4);
		}
		Map<String, Object> reportMap = getReport(entId, reportCode);
		log.info("请求字典:{}信息:{}", colDataset, JSON.toJSONString(reportMap));
		if (reportMap == null) {
			throw new ServiceRuntimeException("未找到报表字典定义");
		}
		// The assert is evaluated only when the JVM runs with assertions enabled.
		assert reportMap.containsKey("querySQL") : "未找到报表字典查询语句定义";
		String querySQL = TypeUtils.castToString(reportMap.get("querySQL"));
		// The query runs with no bind parameters, so querySQL must be complete SQL as stored.
		SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(querySQL);
		SqlRowSetMetaData metaData = sqlRowSet.getMetaData();
		// first column is the value, second (if present) the label
		while (sqlRowSet.next()) {
			String keyCode = sqlRowSet.getString(1);
			String keyValue = keyCode;
			// With a single result column the label and value are the same string.
			if (metaData.getColumnCount() > 1) {
				keyValue = sqlRowSet.getString(2);
			}
			Option option = new Option();
			option.setLabel(keyValue);
			option.setValue(keyCode);
			response.add(option);
		}
		return response;
	}

	@Override
	protected com.brivavia.ureport.definition.searchform.Component onGenerateSearchFormItem(Long entId, Map<String, Object> paramItem) {
		com.brivavia.ureport.definition.searchform.Component response = null;
		log.info("params item:{}",JSON.toJSONString(paramItem));
		String bindParameter = TypeUtils.castToString(paramItem.get("name"));
		String label = TypeUtils.castToString(paramItem.get("desc"));
		String format = paramItem.containsKey("colFormat") ? TypeUtils.castToString(paramItem.get("colFormat")) : "yyyy-mm-dd";
		String colDataset = paramItem.containsKey("colDataset") ? TypeUtils.castToString(paramItem.get("colDataset")) : "";
		String labelField = paramItem.containsKey("labelField") ? TypeUtils.castToString(paramItem.get("labelField")) : "";
		String valueField = paramItem.containsKey("valueField") ? TypeUtils.castToString(paramItem.get("valueField")) : "";
		List<Option> options = getOptions(entId, bindParameter, colDataset, labelField, valueField);

		// Covers the case where colFormat is present but null or empty; the earlier containsKey
		// check only covers a missing key.
		format = StringUtils.isEmpty(format) ? "yyyy-mm-dd" : format;
		// Turns a null label or value field into an empty string before it reaches the component
		// builders.
		labelField = StringUtils.isEmpty(labelField) ? "" : labelField;
		valueField = StringUtils.isEmpty(valueField) ? "" : valueField;

		// Select components are bound by dataset name, so the code gets the same "RDS_" prefix
		// that generate gives dataset names, e.g. "DEPT" becomes "RDS_DEPT"; getOptions was
		// already called with the unprefixed form and strips the prefix itself.
		if (StringUtils.isEmpty(colDataset)) {
			colDataset = "";
		} else if (!colDataset.startsWith("RDS_")) {
			colDataset = String.format("RDS_%1$s", colDataset);
		}
		if (paramItem.containsKey("colType")) {
			int colType = TypeUtils.castToInt(paramItem.get("colType"));
			switch (colType) {
				case 1:
					response = createDateInput(bindParameter, label, format, LabelPosition.left);
					break;
				case 2:
					response = createRadioInput(bindParameter, label, options, LabelPosition.left);
					break;
				case 3:
					response = createCheckboxInput(bindParameter, label, options, LabelPosition.left);
					break;
				case 4:
					response = createSelectInput(bindParameter, label, colDataset, labelField, valueField, LabelPosition.left);
					break;
				case 5:
					response = createVueISelectInput(bindParameter, label, colDataset, labelField, valueField, options, LabelPosition.left);
					break;
				case 6:
					response = createVueTreeSelectInput(bindParameter, label, colDataset, labelField, valueField, options, LabelPosition.left);
					break;
				default:
					response = createTextInput(bindParameter, label, LabelPosition.left);
			}
		} else {
			response = createTextInput(bindParameter, label, LabelPosition.left);
		}
		return response;
	}

	/**
	 * The order of codes matters: the first code is treated as the main report and builds the grid
	 * from responseList, and every later code becomes a dictionary dataset whose fields come from
	 * its own query's columns. Each code yields a dataset named "RDS_<code>" using method "query".
	 */
	public void generate(String reportName, OutputStream outStream, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList, Long entId, List<String> codes) {
		ReportDefinition report = new ReportDefinition();
		SearchForm searchForm = generateSearchForm(entId, paramsList);
		report.setSearchForm(searchForm);
		List<DatasetDefinition> datasets = new ArrayList<>();
		List<DatasourceDefinition> datasources = new ArrayList<>();
		// The datasets list is passed while still empty and filled in the loop below.
		DatasourceDefinition dataSource = getSpringBeanDataSource("uReport", "idasReport", datasets);
		datasources.add(dataSource);
		setDataSource(report, datasources);
		boolean first = true;
		for (String reportCode : codes) {
			List<Field> fields = new ArrayList<>();
			String dsName = String.format("RDS_%1$s", reportCode);
			// The fields list is passed empty and filled after the dataset is created, in either
			// branch below.
			DatasetDefinition dataset = getBeanDatasetDefinition(dsName, "query", fields);
			datasets.add(dataset);
			if (first) {
				// the main report's dataset builds the grid; the others are dictionary datasets
				first = false;
				CellStyle style = getDefaultCellStyle();
				List<Map<String, Object>> columnList = onConvertField(responseList, dsName);
				List<Field> fieldList = getDefaultGrid(report, style, columnList, null, null);
				fields.addAll(fieldList);
			} else {
				// Every non-first code must have its own reportdefine row, otherwise generation
				// stops with an exception.
				Map<String, Object> reportMap = getReport(entId, reportCode);
				if (reportMap == null) {
					throw new ServiceRuntimeException("未找到报表定义");
				}
				assert reportMap.containsKey("querySQL") : "未找到报表查询语句定义";
				List<Map<String, Object>> columnList = getResponseList(TypeUtils.castToString(reportMap.get("querySQL")));
				List<Field> fieldList = columnList.stream()
					.map(fieldMap -> new Field(TypeUtils.castToString(fieldMap.get("colName"))))
					.collect(Collectors.toList());
				fields.addAll(fieldList);
			}
		}
		Paper paper = getDefaultPaper();
		setPaper(report, paper);
		report.setReportFullName(reportName);
		writerXML(report, outStream);
	}

	/**
	 * Reads search conditions in colIndex, then dataId order, and renames colName, colText,
	 * colLabelField and colValueField to name, desc, labelField and valueField, which are the keys
	 * onGenerateSearchFormItem reads.
	 */
	public List<Map<String, Object>> getParamsList(Long entId, Long reportId) {
		String querySQL = "SELECT colName,colText,colType,colFormat,colAlign,colDataset,colLabelField,colValueField" +
			" FROM reportconds WHERE reportId=? AND entId=? ORDER BY colIndex,dataId";
		log.debug("getParamsList:{} params(entId={},reportId={})", querySQL, entId, reportId);
		List<Map<String, Object>> dataList = jdbcTemplate.queryForList(querySQL, new Object[]{reportId, entId});
		List<Map<String, Object>> responseList = dataList.stream().map(rowMap ->
			MapAs.of("name", rowMap.get("colName"), "desc", rowMap.get("colText"),
				"colType", rowMap.get("colType"), "colFormat", rowMap.get("colFormat"),
				"colAlign", rowMap.get("colAlign"), "colDataset", rowMap.get("colDataset"),
				"labelField", rowMap.get("colLabelField"), "valueField", rowMap.get("colValueField"))
		).collect(Collectors.toList());
		return responseList;
	}

	/**
	 * Substitutes "${...}" placeholders using an empty map, runs the whole query and reads only
	 * its metadata, returning one map per result column with colName and colText both set to the
	 * column name; no rows are read.
	 */
	public List<Map<String, Object>> getResponseList(String querySQL) {
		List<Map<String, Object>> response = new ArrayList<>();
		querySQL = ParserUtils.parseNameHolder("${", "}", querySQL, new HashMap<>());
		log.debug("getResponseList:{}", querySQL);
		SqlRowSet rowSet = jdbcTemplate.queryForRowSet(querySQL);
		SqlRowSetMetaData metaData = rowSet.getMetaData();
		// JDBC column indexes start at 1, hence i + 1.
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			String colName = metaData.getColumnName(i + 1);
			response.add(MapAs.of("colName", colName, "colText", colName));
		}
		return response;
	}

	/**
	 * The second query returns the table after initColumnConfig has inserted the missing columns,
	 * so the result holds the stored configuration, including rows for columns the current query
	 * no longer returns.
	 */
	public List<Map<String, Object>> getColumnList(Long entId, Long reportId, List<Map<String, Object>> columnList) {
		String querySQL = "SELECT colName,colText,colAlign,colFormat,colDataset,colKeyField,colValueField" +
			" FROM reportcolumns WHERE reportId=? AND entId=? ORDER BY colIndex,dataId";
		log.debug("getParamsList:{} params(entId={},reportId={})", querySQL, entId, reportId);
		List<Map<String, Object>> dataList = jdbcTemplate.queryForList(querySQL, new Object[]{reportId, entId});
		initColumnConfig(entId, reportId, dataList, columnList);
		return jdbcTemplate.queryForList(querySQL, new Object[]{reportId, entId});
	}

	/**
	 * Inserts a default column definition for every column of the query that is not yet configured.
	 */
	public void initColumnConfig(Long entId, Long reportId, List<Map<String, Object>> defineList, List<Map<String, Object>> columnList) {
		// Both lists are grouped by colName, and only names absent from the stored definitions are
		// inserted; e.g. stored {A} and query {A, B} inserts B with colType 1, align "left", lang
		// "CN" and creator "init". Duplicate names in columnList each produce a row.
		Map<String, List<Map<String, Object>>> defineMap = defineList.stream().collect(Collectors.groupingBy(x -> TypeUtils.castToString(x.get("colName"))));
		Map<String, List<Map<String, Object>>> currentMap = columnList.stream().collect(Collectors.groupingBy(x -> TypeUtils.castToString(x.get("colName"))));
		List<Map.Entry<String, List<Map<String, Object>>>> filterList = currentMap.entrySet().stream().filter(dataFilter -> !defineMap.containsKey(dataFilter.getKey())).collect(Collectors.toList());
		String insertSQL = "INSERT INTO Reportcolumns(dataId,entId,reportId,colName,colText,colType,colFormat,colAlign,colDddw,lang,creator,createDate,modifier,updateDate)" +
			" VALUES(:dataId,:entId,:reportId,:colName,:colText,:colType,:colFormat,:colAlign,:colDddw,:lang,:creator,:createDate,:modifier,:updateDate)";
		NamedParameterJdbcTemplate jdbcNameTemplate = getJdbcNameTemplate();
		for (Map.Entry<String, List<Map<String, Object>>> itemEntry : filterList) {
			for (Map<String, Object> itemMap : itemEntry.getValue()) {
				Map<String, Object> paramMap = MapAs.of("dataId", flakeID.nextId(), "entId", entId, "reportId", reportId,
					"colName", itemMap.get("colName"), "colText", itemMap.get("colText"), "colType", 1,
					"colFormat", "", "colAlign", "left", "colDddw", "");
				paramMap.putAll(MapAs.of("lang", "CN", "creator", "init", "createDate", new Date(),
					"modifier", "init", "updateDate", new Date()));
				jdbcNameTemplate.update(insertSQL, paramMap);
			}
		}
	}

	/**
	 * Returns the first matching row, or null when none matches.
	 */
	public Map<String, Object> getReport(Long entId, String reportCode) {
		String querySQL = "SELECT * FROM reportdefine WHERE reportCode=? AND entId=?";
		List<Map<String, Object>> dataList = jdbcTemplate.queryForList(querySQL, new Object[]{reportCode, entId});
		Optional<Map<String, Object>> optional = dataList.stream().findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	@Override
	public String generate(Long entId, String reportCode, String fileName, List<String> codeList, String storeType) {
		return generate(entId, reportCode, fileName, codeList);
	}

	@Override
	public String generate(Long entId, String reportCode, String fileName, List<String> codeList) {
		Map<String, Object> reportMap = getReport(entId, reportCode);
		if (reportMap == null) {
			throw new ServiceRuntimeException("未找到报表定义");
		}
		assert reportMap.containsKey("querySQL") : "未找到报表查询语句定义";
		// Search conditions are read under entId 0, while result columns below use the caller's
		// entId.
		List<Map<String, Object>> paramsList = getParamsList(0L, TypeUtils.castToLong(reportMap.get("dataId")));
		List<Map<String, Object>> responseList = getResponseList(TypeUtils.castToString(reportMap.get("querySQL")));
		// responseList is replaced by the stored column configuration, which also carries the
		// colDataset used below.
		responseList = getColumnList(entId, TypeUtils.castToLong(reportMap.get("dataId")), responseList);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		List<String> reportList = new ArrayList<>();
		reportList.add(reportCode);
		// Gathers distinct dataset codes after reportCode, stripping a leading "RDS_", so
		// "RDS_DEPT" and "DEPT" add "DEPT" only once and the main report stays first.
		Stream.concat(paramsList.stream(), responseList.stream()).forEach(action -> {
			String colDataset = StringUtils.isEmpty(action.get("colDataset")) ? "" : action.get("colDataset").toString().replaceFirst("^RDS_", "");
			if (!StringUtils.isEmpty(colDataset) && !reportList.contains(colDataset)) {
				reportList.add(colDataset);
			}
		});
		this.generate("uReport", baos, paramsList, responseList, entId, reportList);
		byte[] btBuffer = baos.toByteArray();
		String content = "";
		try {
			// Java guarantees UTF-8 support, so the catch is not reached in practice.
			content = new String(btBuffer, "utf-8");
			log.info(content);
		} catch (UnsupportedEncodingException e) {
		}
		// Saves the XML under fileName through the FileReportProvider bean; the method itself
		// returns null.
		FileReportProvider fileReportProvider = SpringContext.getBean(FileReportProvider.class);
		fileReportProvider.saveReport(fileName, content);
		return null;
	}

	@Override
	public String generate(Long entId, String reportCode) {
		return null;
	}
}
