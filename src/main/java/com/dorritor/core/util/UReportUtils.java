/*
 * Builds UReport report definitions from entity bean classes and uploads them to a report server.
 * generateDefaultReport chains the steps: generateDatasourceDefinitions wraps the datasets from
 * generateDatasets(tablename, clazz). Those datasets come from getAllClass and getSlaveClazzs,
 * which find related classes by reflection, and from generateFiels. The report then gets a fixed
 * 3-row by 4-column grid of empty bordered cells and A3 landscape paper. getReportContent
 * serializes a definition to a UTF-8 XML string, and savePrintTemplate posts that string
 * form-encoded to the server's saveReportFile endpoint. The only state shared between methods is
 * the static logger.
 */
package com.dorritor.core.util;

import com.brivavia.ureport.definition.Alignment;
import com.brivavia.ureport.definition.Border;
import com.brivavia.ureport.definition.BorderStyle;
import com.brivavia.ureport.definition.CellDefinition;
import com.brivavia.ureport.definition.CellStyle;
import com.brivavia.ureport.definition.ColumnDefinition;
import com.brivavia.ureport.definition.HtmlReportAlign;
import com.brivavia.ureport.definition.Orientation;
import com.brivavia.ureport.definition.PagingMode;
import com.brivavia.ureport.definition.Paper;
import com.brivavia.ureport.definition.PaperType;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.RowDefinition;
import com.brivavia.ureport.definition.dataset.BeanDatasetDefinition;
import com.brivavia.ureport.definition.dataset.DatasetDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.datasource.SpringBeanDatasourceDefinition;
import com.brivavia.ureport.definition.value.SimpleValue;
import com.product.model.AbstractEntityBean;
import com.product.model.BaseQueryModel;
import com.product.util.SpringContext;
import com.dorritor.core.ureport.component.ReportWirter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class UReportUtils {

    private final static Logger log = LoggerFactory.getLogger(UReportUtils.class);

    /**
     * Instance variant that takes the name-to-class map directly; each entry becomes one bean
     * dataset queried through "queryreport", listed in the map's key iteration order.
     */
    public List<DatasetDefinition> generateDatasets(Map<String, Class<?>> beans){
        List<DatasetDefinition> datasets =new ArrayList<>();
        for(String name:beans.keySet()) {
            BeanDatasetDefinition dataset = new BeanDatasetDefinition();
            dataset.setName(name);
            dataset.setMethod("queryreport");
            List<Field> fields = this.generateFiels(beans.get(name));
            dataset.setFields(fields);
            dataset.setClazz(beans.get(name).getTypeName());
            datasets.add(dataset);
        }
        return datasets;
    }

    //生成数据集
    public static List<DatasetDefinition> generateDatasets(String tablename,Class<?> clazz){
        // The map holds the master class under tablename plus any slave classes found by
        // reflection; since it is a HashMap, dataset order in the returned list is unspecified.
        Map<String,Class<?>> beans= UReportUtils.getAllClass(tablename,clazz);

        List<DatasetDefinition> datasets =new ArrayList<>();
        for(String name:beans.keySet()) {
            BeanDatasetDefinition dataset = new BeanDatasetDefinition();
            dataset.setName(name);
            dataset.setMethod("queryreport");
            List<Field> fields = UReportUtils.generateFiels(beans.get(name));
            dataset.setFields(fields);
            dataset.setClazz(beans.get(name).getTypeName());
            datasets.add(dataset);
        }
        return datasets;
    }

    /**
     * Always returns a one-element list: a single Spring-bean datasource that carries every
     * dataset for the master table and its slaves.
     */
    public static List<DatasourceDefinition> generateDatasourceDefinitions(String proxy,String datasourceName,String beanId, String tableName, Class<?> clazz){
        List<DatasourceDefinition> datasources =new ArrayList<>();

        List<DatasetDefinition> datasets = UReportUtils.generateDatasets(tableName,clazz);
        SpringBeanDatasourceDefinition dataSource = new SpringBeanDatasourceDefinition();
        // A new generator is created on each call; the datasource id is its nextId rendered as a
        // decimal string.
        SnowFlakeID flakeID = new SnowFlakeID(2L, 3L);

        dataSource.setId(String.valueOf(flakeID.nextId()));
        dataSource.setName(datasourceName);
        dataSource.setBeanId(beanId);
        dataSource.setDatasets(datasets);
        dataSource.setProxy(proxy);
        datasources.add(dataSource);
        return datasources;
    }

    //生成默认的单元格数据
    public static List<CellDefinition> generateDefaultCells(CellStyle cellStyle){
        // Cell names follow the column-letter-plus-row-number form and must agree with the
        // rowNumber and columnNumber set beside them. For example, "C2" is row 2, column 3. Rows
        // 1–3 and columns 1–4 match what generateDefaultRows and generateDefaultColumns define.
        // Every cell starts with an empty SimpleValue and is given the passed cellStyle.
        List<CellDefinition> cells=new ArrayList<>();
        CellDefinition cell1=new CellDefinition();
        cell1.setName("A1");
        cell1.setRowNumber(1);
        cell1.setColumnNumber(1);
        cell1.setValue(new SimpleValue(""));
        cell1.setCellStyle(cellStyle);
        cells.add(cell1);

        CellDefinition cell2=new CellDefinition();
        cell2.setName("B1");
        cell2.setRowNumber(1);
        cell2.setColumnNumber(2);
        cell2.setValue(new SimpleValue(""));
        cell2.setCellStyle(cellStyle);
        cells.add(cell2);

        CellDefinition cell3=new CellDefinition();
        cell3.setName("C1");
        cell3.setRowNumber(1);
        cell3.setColumnNumber(3);
        cell3.setValue(new SimpleValue(""));
        cell3.setCellStyle(cellStyle);
        cells.add(cell3);

        CellDefinition cell4=new CellDefinition();
        cell4.setName("D1");
        cell4.setRowNumber(1);
        cell4.setColumnNumber(4);
        cell4.setValue(new SimpleValue(""));
        cell4.setCellStyle(cellStyle);
        cells.add(cell4);

        CellDefinition cell5=new CellDefinition();
        cell5.setName("A2");
        cell5.setRowNumber(2);
        cell5.setColumnNumber(1);
        cell5.setValue(new SimpleValue(""));
        cell5.setCellStyle(cellStyle);
        cells.add(cell5);

        CellDefinition cell6=new CellDefinition();
        cell6.setName("B2");
        cell6.setRowNumber(2);
        cell6.setColumnNumber(2);
        cell6.setValue(new SimpleValue(""));
        cell6.setCellStyle(cellStyle);
        cells.add(cell6);

        CellDefinition cell7=new CellDefinition();
        cell7.setName("C2");
        cell7.setRowNumber(2);
        cell7.setColumnNumber(3);
        cell7.setValue(new SimpleValue(""));
        cell7.setCellStyle(cellStyle);
        cells.add(cell7);

        CellDefinition cell8=new CellDefinition();
        cell8.setName("D2");
        cell8.setRowNumber(2);
        cell8.setColumnNumber(4);
        cell8.setValue(new SimpleValue(""));
        cell8.setCellStyle(cellStyle);
        cells.add(cell8);

        CellDefinition cell9=new CellDefinition();
        cell9.setName("A3");
        cell9.setRowNumber(3);
        cell9.setColumnNumber(1);
        cell9.setValue(new SimpleValue(""));
        cell9.setCellStyle(cellStyle);
        cells.add(cell9);

        CellDefinition cell10=new CellDefinition();
        cell10.setName("B3");
        cell10.setRowNumber(3);
        cell10.setColumnNumber(2);
        cell10.setValue(new SimpleValue(""));
        cell10.setCellStyle(cellStyle);
        cells.add(cell10);

        CellDefinition cell11=new CellDefinition();
        cell11.setName("C3");
        cell11.setRowNumber(3);
        cell11.setColumnNumber(3);
        cell11.setValue(new SimpleValue(""));
        cell11.setCellStyle(cellStyle);
        cells.add(cell11);

        CellDefinition cell12=new CellDefinition();
        cell12.setName("D3");
        cell12.setRowNumber(3);
        cell12.setColumnNumber(4);
        cell12.setValue(new SimpleValue(""));
        cell12.setCellStyle(cellStyle);
        cells.add(cell12);
        return cells;
    }

    public static CellStyle generateCellStyle(){
        // Colours are written as "r,g,b" strings, so "255,255,255" is a white background and
        // "0,0,0" a black border.
        CellStyle cellStyle=new CellStyle();
        cellStyle.setFontSize(10);
        cellStyle.setBgcolor("255,255,255");
        cellStyle.setAlign(Alignment.center);
        cellStyle.setValign(Alignment.middle);
        // A single Border object is assigned to all four sides, giving a 1-wide solid black frame
        // around the cell.
        Border border=new Border();
        border.setWidth(1);
        border.setStyle( BorderStyle.solid);
        border.setColor("0,0,0");
        cellStyle.setLeftBorder(border);
        cellStyle.setRightBorder(border);
        cellStyle.setTopBorder(border);
        cellStyle.setBottomBorder(border);
        return cellStyle;
    }
    public static List<RowDefinition> generateDefaultRows(){
        // Three rows of height 18, numbered 1 to 3 to line up with the cells built in
        // generateDefaultCells.
        List<RowDefinition> rows=new ArrayList<>();
        RowDefinition row1=new RowDefinition();
        row1.setRowNumber(1);
        row1.setHeight(18);
        rows.add(row1);

        RowDefinition row2=new RowDefinition();
        row2.setRowNumber(2);
        row2.setHeight(18);
        rows.add(row2);

        RowDefinition row3=new RowDefinition();
        row3.setRowNumber(3);
        row3.setHeight(18);
        rows.add(row3);
        return rows;
    }
    public static List<ColumnDefinition> generateDefaultColumns(){
        // Four columns of width 80, numbered 1 to 4 to line up with cell columns A to D.
        List<ColumnDefinition> columns=new ArrayList<>();
        ColumnDefinition column1=new ColumnDefinition();
        column1.setColumnNumber(1);
        column1.setWidth(80);
        columns.add(column1);

        ColumnDefinition column2=new ColumnDefinition();
        column2.setColumnNumber(2);
        column2.setWidth(80);
        columns.add(column2);

        ColumnDefinition column3=new ColumnDefinition();
        column3.setColumnNumber(3);
        column3.setWidth(80);
        columns.add(column3);

        ColumnDefinition column4=new ColumnDefinition();
        column4.setColumnNumber(4);
        column4.setWidth(80);
        columns.add(column4);
        return columns;
    }
    public static Paper generateDefaultPaper(){
        // Width and height are copied from the A3 paper size, while landscape orientation is set
        // separately. Margins are 90 left and right and 72 top and bottom, with fitpage paging.
        Paper paper=new Paper();
        paper.setPaperType(PaperType.A3);
        paper.setLeftMargin(90);
        paper.setRightMargin(90);
        paper.setTopMargin(72);
        paper.setBottomMargin(72);
        paper.setPagingMode(PagingMode.fitpage);
        paper.setWidth(PaperType.A3.getPaperSize().getWidth());
        paper.setHeight(PaperType.A3.getPaperSize().getHeight());
        paper.setOrientation(Orientation.landscape);
        paper.setHtmlReportAlign(HtmlReportAlign.left);
        paper.setBgImage("");
        paper.setHtmlIntervalRefreshValue(0);
        paper.setColumnEnabled(false);
        return paper;
    }


    //截掉最后一个数字及其后的字符
    public static String getDatasetName(String name) {
        // Scans from the end for the rightmost digit and cuts the string there, dropping the digit
        // and everything after it. For example, "item2List" gives "item" and "a1b2" gives "a1b". A
        // name with no digit comes back unchanged, an empty string returns "" without entering the
        // loop, and a null name fails at length().
        int i = name.length();

        while (--i >= 0) {
            int chr = name.charAt(i);
            if (chr >= '0' && chr <= '9') {
                name = name.substring(0, i);
                break;
            }
        }
        return name;
    }
    public static Map<String, Class<?>> getAllClass(String tablename,Class<?> clazz){
        Map<String, Class<?>> map = new HashMap<>();
        // The master goes in first, so a slave whose dataset name equals tablename replaces it
        // when putAll runs.
        map.put(tablename, clazz);

        // Any exception from the slave lookup is printed and swallowed. putAll only runs after a
        // full return, so in that case the map holds just the master.
        try {
            Map<String, Class<?>> slaveClazzs = getSlaveClazzs(clazz);
            // Spring's StringUtils.isEmpty(Object) only checks for null or "", so here it is
            // effectively a null check, and an empty map simply adds nothing.
            if (!StringUtils.isEmpty(slaveClazzs)) {
                map.putAll(slaveClazzs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    public static List<Field> generateFiels(Class<?> clazz){
        // Turns each reflected field name into a dataset Field, in the order
        // ReflectUtils.getAllFieldsFilterTransient returns them.
        List<Field> fields = new ArrayList<>();
        List<java.lang.reflect.Field> beanFields = ReflectUtils.getAllFieldsFilterTransient(clazz);

        for(java.lang.reflect.Field field:beanFields)
        {
            fields.add(new Field(field.getName()));
        }
        return fields;

    }


    /**
     * 获取该类所有主从表数据，key为主从服务Clazz中定义的名字，value为对应的class
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Class<?>> getSlaveClazzs(Class<?> masterClazz) throws Exception {
        // Results are keyed by getDatasetName of the declaring field's name. If two fields reduce
        // to the same name, the later one overwrites the earlier.
        Map<String, Class<?>> map = new HashMap<>();
        List<java.lang.reflect.Field> fields = ReflectUtils.getAllFields(masterClazz);
        for (java.lang.reflect.Field field : fields) {
            Type type = field.getGenericType();
            // Because && binds tighter than ||, this accepts any parameterized field type, or a
            // plain class assignable to BaseQueryModel. So a List<X> field passes without X being
            // checked yet.
            if (type instanceof ParameterizedType || type instanceof Class && BaseQueryModel.class.isAssignableFrom((Class<?>) type)) {
                if (type instanceof ParameterizedType) {
                    // Only the first type argument is kept, so for a two-argument type such as
                    // Map<K,V> it is K that gets examined.
                    type = ((ParameterizedType) type).getActualTypeArguments()[0];
                }
                // Wildcards and type variables are not Class instances and are skipped.
                if (!(type instanceof Class)) {
                    continue;
                }
                java.lang.reflect.Field fld = getMasterSlaveField((Class<?>) type);
                if (fld == null) {
                    continue;
                }
                // get(null) requires MASTER_SLAVE_KEY to be static, and the cast requires it to be
                // a String[]. Any failure here propagates out and is swallowed by getAllClass.
                String[] slavekey = (String[]) fld.get(null);
                // As in getAllClass, this only rejects null; an empty array still registers the
                // class.
                if (StringUtils.isEmpty(slavekey)) {
                    continue;
                }
                String datasetName=getDatasetName(field.getName());
                map.put(datasetName, (Class<?>) type);
            }
        }
        return map;
    }

    /**
     * Returns null when no MASTER_SLAVE_KEY field is found, which getSlaveClazzs treats as "not a
     * slave class".
     */
    protected static java.lang.reflect.Field getMasterSlaveField(Class<?> cl) {
        return AbstractEntityBean.fetchDeclaredField(cl, "MASTER_SLAVE_KEY");
    }

    public static ReportDefinition generateDefaultReport(String reportName,String proxy,String datasourceName,String beanName, String tableName, Class<?> clazz ){
        // beanName is passed through as the datasource's Spring bean id. tableName becomes the
        // master dataset name, and reportName becomes the report's full name.
        ReportDefinition report=new ReportDefinition();
        List<DatasourceDefinition> datasources=generateDatasourceDefinitions(proxy,datasourceName,beanName, tableName,clazz);
        report.setDatasources(datasources);
        CellStyle cellStyle=generateCellStyle();
        List<CellDefinition> cells=generateDefaultCells(cellStyle);
        List<RowDefinition> rows=generateDefaultRows();
        List<ColumnDefinition> columns=generateDefaultColumns();
        Paper paper=generateDefaultPaper();
        report.setCells(cells);
        report.setRows(rows);
        report.setColumns(columns);
        report.setPaper(paper);
        report.setReportFullName(reportName);
        return report;
    }

    public static String getReportContent(ReportDefinition report){
        // The writer fills an in-memory buffer, which is then decoded as UTF-8. The full XML is
        // logged at info level.
        ReportWirter writer=new ReportWirter();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writer.writerXML(report, baos);
        byte[] btBuffer = baos.toByteArray();
        String content="";
        try {
            content = new String(btBuffer, "utf-8");
            log.info(content);
        } catch (UnsupportedEncodingException e) {}
        return content;
    }



    public static void savePrintTemplate(ReportDefinition report, String fileType
                                                     ){
        String content=getReportContent(report);
        // Builds the target name as fileType, a colon, the report full name, then ".ureport.xml".
        // For example, "file" and "orders" give "file:orders.ureport.xml".
        String file= String.format("%1$s:%2$s.ureport.xml",fileType,report.getReportFullName());
        // The server base URL comes from the ureport.serverUrl property, with a fixed fallback,
        // and the designer save path is appended to it.
        String saveUreportUrl=SpringContext.getContext().getEnvironment().getProperty("ureport.serverUrl", "http://report-server.example")+"/ureport/designer/saveReportFile";
        // The RestTemplate comes from the Spring context, so its error handling and timeouts are
        // whatever that bean is configured with.
        RestTemplate restTemplate = SpringContext.getContext().getBean(RestTemplate.class);
        HttpHeaders httpHeaders = new HttpHeaders();
        // The form body has two fields: "content" holds the serialized XML, and "file" holds the
        // target name built above.
        httpHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String , String> requestMap = new LinkedMultiValueMap<>();
        requestMap.add("content", content);
        requestMap.add("file",file );

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(saveUreportUrl);
        // encode(UTF_8) percent-encodes the URL components before the request is built.
        URI uri = uriComponentsBuilder.build().encode(StandardCharsets.UTF_8).toUri();
        RequestEntity<MultiValueMap<String , String>> requestEntity = RequestEntity.post(uri).headers(httpHeaders).body(requestMap);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(requestEntity, String.class);
            // Any status other than exactly 200 fails, including other 2xx codes. The response
            // body goes into message 93001 alongside the file name. This RuntimeException is not a
            // RestClientException, so it passes straight out of the catch below.
            if (!responseEntity.getStatusCode().equals(HttpStatus.OK)) {
                // http请求发生错误
                throw new RuntimeException(I18nUtil.getMessage("93001",new Object[]{file,responseEntity.getBody()}));
            }
            return ;
        } catch (RestClientException e) {
            log.error("[RestTemplateTest-test] http request error", e);
            throw new RuntimeException(I18nUtil.getMessage("93001",new Object[]{file,e.getMessage()}));
        }
    }
}
