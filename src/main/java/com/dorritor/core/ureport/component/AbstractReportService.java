/*
 * Builds report definitions from map-based descriptions of fields, groups and titles: a search
 * form laid out in grid rows, a table grid, spring-bean datasources and paper settings.
 * getDefaultGrid is the main path; it numbers the rows, asks getCellHead, getCellBody,
 * getCellSummary and getCellTotal for each field's cells, then calls fillEmptyCell to pad the
 * grid. Cells find each other by spreadsheet-style names such as A1 from getCellName.
 * getDefaultGrid writes leftCellCol into each group map and getCellSummary reads it back, so
 * groups must pass through getDefaultGrid first.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.brivavia.ureport.definition.Alignment;
import com.brivavia.ureport.definition.Band;
import com.brivavia.ureport.definition.Border;
import com.brivavia.ureport.definition.BorderStyle;
import com.brivavia.ureport.definition.CellDefinition;
import com.brivavia.ureport.definition.CellStyle;
import com.brivavia.ureport.definition.ColumnDefinition;
import com.brivavia.ureport.definition.Expand;
import com.brivavia.ureport.definition.HtmlReportAlign;
import com.brivavia.ureport.definition.Order;
import com.brivavia.ureport.definition.Orientation;
import com.brivavia.ureport.definition.PagingMode;
import com.brivavia.ureport.definition.Paper;
import com.brivavia.ureport.definition.PaperType;
import com.brivavia.ureport.definition.ReportDefinition;
import com.brivavia.ureport.definition.RowDefinition;
import com.brivavia.ureport.definition.WhiteSpace;
import com.brivavia.ureport.definition.dataset.BeanDatasetDefinition;
import com.brivavia.ureport.definition.dataset.DatasetDefinition;
import com.brivavia.ureport.definition.dataset.Field;
import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.datasource.SpringBeanDatasourceDefinition;
import com.brivavia.ureport.definition.mapping.MappingType;
import com.brivavia.ureport.definition.searchform.Align;
import com.brivavia.ureport.definition.searchform.ColComponent;
import com.brivavia.ureport.definition.searchform.Component;
import com.brivavia.ureport.definition.searchform.GridComponent;
import com.brivavia.ureport.definition.searchform.LabelPosition;
import com.brivavia.ureport.definition.searchform.ResetButtonComponent;
import com.brivavia.ureport.definition.searchform.SearchForm;
import com.brivavia.ureport.definition.searchform.SubmitButtonComponent;
import com.brivavia.ureport.definition.searchform.TextInputComponent;
import com.brivavia.ureport.definition.value.AggregateType;
import com.brivavia.ureport.definition.value.DatasetValue;
import com.brivavia.ureport.definition.value.ExpressionValue;
import com.brivavia.ureport.definition.value.SimpleValue;
import com.brivavia.ureport.definition.value.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * 报表服务抽象类
 */
public  abstract class AbstractReportService extends ReportWirter {


    /**
     * Rows per page for fixed-row paging, read from ureport.pageSizes with 30 as the default;
     * getDefaultPaper passes it to setFixRows.
     */
    @Value("${ureport.pageSizes:30}")
    Integer pageSizes;

    /**
     * 纸张类型
     */
    @Value("${ureport.paperconf.paperType:A3}")
    String papertype;

    /**
     * 报表查询条件生成前处理事件
     * @param paramsList
     * @return
     */
    protected abstract List<Map<String,Object>> onBeforeGenerateSearchForm(List<Map<String,Object>> paramsList);

    /**
     * 生成单个查询条件组件
     * @param entId  帐套ID
     * @param paramItem 当前查询条目
     * @return
     */
    protected Component onGenerateSearchFormItem(Long entId,Map<String,Object> paramItem){
        // The map's "name" becomes the bound parameter and "desc" the label; castToString gives
        // null for a missing key. entId is not used by this default, but an override receives it.
        String bindParameter = TypeUtils.castToString(paramItem.get("name"));
        String label = TypeUtils.castToString(paramItem.get("desc"));
        TextInputComponent component=createTextInput(bindParameter,label, LabelPosition.left);
        return component;
    }

    /**
     * 生成查询条件表单
     * @param entId  帐套ID
     * @param paramsList 查询条件
     * @return
     */
    public SearchForm generateSearchForm(Long entId,List<Map<String,Object>> paramsList){
        // The subclass hook runs first and may return a different list; its result is iterated
        // directly, so it must not be null. Each entry then becomes one component through
        // onGenerateSearchFormItem, in list order.
        paramsList = onBeforeGenerateSearchForm(paramsList);
        List<Component> searchComponents = new ArrayList<>();
        // Only one submit button and one reset button are created per form, and each is placed at
        // most once in the grids below.
        SubmitButtonComponent submitBtn=createSubmitButton("执行查询","btn-default","Submit-button", Align.left);
        ResetButtonComponent resetBtn = createResetButton("清空条件","btn-default","Reset-button",Align.left);
        // The layout depends on the condition count. With none, one grid holds only the submit
        // button in a column of width 1, and the reset button is not used. One to three conditions
        // share a single row with both buttons. Exactly four conditions go two per row. Five or
        // more go three per row.
        List<Component> componentList = new ArrayList<>();
        for(int i=0;i<paramsList.size();i++) {
            Map<String,Object> paramItem = paramsList.get(i);
            Component component = onGenerateSearchFormItem(entId,paramItem);
                componentList.add(component);
        }
        // 1.生成行网格布局
        if(componentList.size()<4){
            if(componentList.size()<1){
                // 无条件：仅查询按钮
                List<ColComponent> colsList = new ArrayList<>();
                List<Component> children =  Arrays.asList(submitBtn);
                ColComponent colComponent =  createColComponent(1,children);
                colsList.add(colComponent);
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }else if(componentList.size()<2){
                // 1个条件，排成一行显示
                // 第一行
                List<ColComponent> colsList = new ArrayList<>();
                // The column widths are 4 for the condition, then 2 for submit and 2 for reset;
                // the two- and three-condition cases add further 4-wide condition columns before
                // the same buttons.
                ColComponent colFirstComponent =  createColComponent(4,Arrays.asList(componentList.get(0)));
                ColComponent colNextComponent =  createColComponent(2,Arrays.asList(submitBtn));
                ColComponent colLastComponent =  createColComponent(2,Arrays.asList(resetBtn));
                colsList.add(colFirstComponent);
                colsList.add(colNextComponent);
                colsList.add(colLastComponent);
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }else if(componentList.size()<3){
                // 2个条件，排成一行
                List<ColComponent> colsList = new ArrayList<>();
                ColComponent colFirstComponent =  createColComponent(4,Arrays.asList(componentList.get(0)));
                ColComponent colSecondComponent =  createColComponent(4,Arrays.asList(componentList.get(1)));
                ColComponent colNextComponent =  createColComponent(2,Arrays.asList(submitBtn));
                ColComponent colLastComponent =  createColComponent(2,Arrays.asList(resetBtn));
                colsList.add(colFirstComponent);
                colsList.add(colSecondComponent);
                colsList.add(colNextComponent);
                colsList.add(colLastComponent);
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }else{
               // 3个条件排成一行
                List<ColComponent> colsList = new ArrayList<>();
                ColComponent colFirstComponent =  createColComponent(4,Arrays.asList(componentList.get(0)));
                ColComponent colSecondComponent =  createColComponent(4,Arrays.asList(componentList.get(1)));
                ColComponent colThirdComponent =  createColComponent(4,Arrays.asList(componentList.get(2)));
                ColComponent colNextComponent =  createColComponent(2,Arrays.asList(submitBtn));
                ColComponent colLastComponent =  createColComponent(2,Arrays.asList(resetBtn));
                colsList.add(colFirstComponent);
                colsList.add(colSecondComponent);
                colsList.add(colThirdComponent);
                colsList.add(colNextComponent);
                colsList.add(colLastComponent);
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }
        }else if(componentList.size()<5){
            // With exactly four conditions there are two rows of two 3-wide condition columns.
            // Each row ends with a 1-wide column: submit on the first row and reset on the second.
            // The flags record which button has been placed, so the empty-column branch is not
            // reached here.
            boolean isSearchBtn =false;
            boolean isResetBtn =false;
            int i=0;
            while (i<componentList.size()){
                List<ColComponent> colsList = new ArrayList<>();
               // i is advanced inside the inner loop. The outer while therefore ends once every
               // condition is placed, and the i bound stops a short last row early.
               for(int j = 0;j<2 && i<componentList.size();j++) {
                    ColComponent colComponent = createColComponent(3,Arrays.asList(componentList.get(i++)));
                     colsList.add(colComponent);
                }
                if(!isSearchBtn){
                    isSearchBtn=true;
                    ColComponent colComponent = createColComponent(1,Arrays.asList(submitBtn));
                    colsList.add(colComponent);
                }else{
                     if (!isResetBtn) {
                        isResetBtn = true;
                        ColComponent colComponent = createColComponent(1, Arrays.asList(resetBtn));
                        colsList.add(colComponent);
                     } else {
                         ColComponent colComponent = createColComponent(1,Arrays.asList());
                         colsList.add(colComponent);
                     }
                }
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }
        }else{
            // With five or more conditions, each row holds up to three conditions. For example, 7
            // conditions give rows of 3, 3 and 1. Their trailing 1-wide columns hold submit, then
            // reset, then an empty column.
            boolean isSearchBtn =false;
            boolean isResetBtn =false;
            int i=0;
            while (i<componentList.size()){
                List<ColComponent> colsList = new ArrayList<>();
                for(int j = 0;j<3 && i<componentList.size();j++) {
                    ColComponent colComponent = createColComponent(3,Arrays.asList(componentList.get(i++)));
                    colsList.add(colComponent);
                }
                if(!isSearchBtn){
                    isSearchBtn=true;
                    ColComponent colComponent = createColComponent(1,Arrays.asList(submitBtn));
                    colsList.add(colComponent);
                }else{
                    if (!isResetBtn) {
                        isResetBtn = true;
                        ColComponent colComponent = createColComponent(1, Arrays.asList(resetBtn));
                        colsList.add(colComponent);
                    } else {
                        ColComponent colComponent = createColComponent(1,Arrays.asList());
                        colsList.add(colComponent);
                    }
                }
                //生成网格布局
                GridComponent gridComponent = createGridComponent(colsList);
                searchComponents.add(gridComponent);
            }
        }
        // 2.生成表单查询结果
        SearchForm searchForm = createSearchForm(searchComponents);
           return searchForm;
    }

    /**
     * 获取数据集定义
     *
     * @param datasetName
     * @param methodName
     * @param fields
     * @return
     */
    protected DatasetDefinition getBeanDatasetDefinition(String datasetName,String methodName,List<Field> fields){
        // Builds a bean dataset with the given name, method name and field list, such as the list
        // getDefaultGrid returns. It is meant to be one entry of the datasets passed to
        // getSpringBeanDataSource.
        BeanDatasetDefinition dataset = new BeanDatasetDefinition();
        dataset.setName(datasetName);
        dataset.setMethod(methodName);
        dataset.setClazz("");
        dataset.setFields(fields);
        return  dataset;
    }

    /**
     * 获取数据源定义
     * @param datasouceName
     * @param beanName
     * @param datasets
     * @return
     */
    protected DatasourceDefinition getSpringBeanDataSource(String datasouceName, String beanName, List<DatasetDefinition> datasets){
        // Groups datasets under one datasource identified by beanName. Body and total cells refer
        // to datasets by the dsName value, so dataset names must match those values.
        SpringBeanDatasourceDefinition dataSource= new SpringBeanDatasourceDefinition();
        dataSource.setName(datasouceName);
        dataSource.setBeanId(beanName);
        dataSource.setDatasets(datasets);
        return  dataSource;
    }

    /**
     * 获取单元格默认样式
     * @return
     */
    protected CellStyle getDefaultCellStyle() {
        // Base style for grid cells: font size 10, a white background, centred both ways, with
        // colours written as "R,G,B" strings.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFontSize(10);
        cellStyle.setBgcolor("255,255,255");
        cellStyle.setAlign(Alignment.center);
        cellStyle.setValign(Alignment.middle);

        // One Border object serves all four sides, so changing it through any side changes every
        // side. BeanUtils.copyProperties is shallow, so styles copied from this one share the same
        // Border too.
        Border border =  new Border();
        border.setWidth(1);
        border.setStyle(BorderStyle.solid);
        border.setColor("0,0,0");

        cellStyle.setLeftBorder(border);
        cellStyle.setRightBorder(border);
        cellStyle.setTopBorder(border);
        cellStyle.setBottomBorder(border);

        return cellStyle;
    }

    /**
     * 获取列名称（Excel用）
     * @param index
     * @return
     */
    protected String getColumnName(int index) {
        // Turns a zero-based column index into spreadsheet letters in bijective base 26. 0 gives
        // A, 25 gives Z, 26 gives AA (remainder 0 gives A, and quotient 1 recurses on 0 for the
        // prefix), and 702 gives AAA. The minus one before recursing makes the prefix start at A.
        // A negative index makes substring throw.
        final String COLUMN_CONSTANT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int modIndex = index % COLUMN_CONSTANT.length();
        int colCount = index / COLUMN_CONSTANT.length();
        String firstName = "";
        String lastName = COLUMN_CONSTANT.substring(modIndex, modIndex + 1);
        if (colCount > 0) {
            firstName = getColumnName(colCount - 1);
        }
        return String.format("%1$s%2$s", firstName, lastName);
    }

    /**
     * 获取单元格名称
     * @param rowIndex
     * @param colIndex
     * @return
     */
    public String getCellName(int rowIndex, int colIndex) {
        // A negative column index falls back to column A instead of reaching getColumnName.
        if(colIndex<0)
            colIndex=0;
        String columnName = getColumnName(colIndex);
        // Both indexes are zero-based, and the row is printed one-based: (0, 0) gives A1 and (2,
        // 27) gives AB3.
        return String.format("%1$s%2$d", columnName, rowIndex + 1);
    }

    /**
     * 生成报表标题
     * @param title
     * @param colSpans
     * @param style
     * @return
     */
    protected  CellDefinition generateTitle(ReportTitle title,Integer colSpans,CellStyle style) {
        // The title's row number must already be set, as getDefaultGrid does before calling this.
        // The cell sits in column 1, spans colSpans columns and does not expand. The title type
        // must be non-null.
        CellDefinition cellTitle = new CellDefinition();
        cellTitle.setRowNumber(title.getRownumber());
        cellTitle.setName(getCellName(cellTitle.getRowNumber() - 1, cellTitle.getColumnNumber() - 1));
        cellTitle.setColumnNumber(1);
        cellTitle.setExpand(Expand.None);
        cellTitle.setColSpan(colSpans);
        // Only simple and expression titles receive a value; any other type leaves the cell
        // without one.
        if(title.getType().equals(ValueType.simple)){
            cellTitle.setValue(new SimpleValue(title.value));
        }else if(title.getType().equals(ValueType.expression)){
            cellTitle.setValue(new ExpressionValue(title.value));
        }
        CellStyle titleStyle = new CellStyle();
        // The style is copied so the overrides below leave the caller's style unchanged. The title
        // drops all borders and takes its alignment, font size and bold setting from the
        // ReportTitle.
        BeanUtils.copyProperties(style, titleStyle);

        titleStyle.setAlign(title.getAlignment());

        titleStyle.setLeftBorder(null);
        titleStyle.setRightBorder(null);
        titleStyle.setTopBorder(null);
        titleStyle.setBottomBorder(null);
        titleStyle.setFontSize(title.getFontSize());
        titleStyle.setBold(title.getBold());

        cellTitle.setCellStyle(titleStyle);
        return  cellTitle;
    }

    /**
     * 获取行网共参数
     * @param report
     * @param style
     * @param fieldList
     * @param groupsList
     * @param titles
     * @return
     */
    protected List<Field> getDefaultGrid(ReportDefinition report,
                                   CellStyle style,
                                   List<Map<String, Object>> fieldList,
                                   List<Map<String,Object>> groupsList,
                                   List<ReportTitle> titles) {
           // Null titles or groups are treated as empty lists. Every fieldList entry needs colName
           // and colText, because both are read with toString.
           if (titles == null) titles = new ArrayList<>();
           if (groupsList == null) groupsList = new ArrayList<>();
           // Header cells use a bold copy of the style.
           CellStyle stylehead = new CellStyle();
           BeanUtils.copyProperties(style, stylehead);
           stylehead.setBold(true);

           CellStyle bodystyle = new CellStyle();
           BeanUtils.copyProperties(style, bodystyle);
           //针对分组，查询是否需要左侧填充列
           List<String> groupFields = new ArrayList<>();
           // Each group map gets a leftCellCol entry: the highest position in fieldList of any of
           // its comma-separated groupFields, or -1 when none is found. For example, fields id,
           // dept, name with groupFields "name,dept" give 2. getCellSummary reads this entry
           // later. The raw groupFields strings collected here decide which body cells aggregate
           // as group.
           if(!StringUtils.isEmpty(groupsList) && groupsList.size()>0){
               List<String> list =  fieldList.stream().map(p->p.get("colName").toString()).collect(Collectors.toList());
               for(Map<String,Object> map:groupsList){
                   int leftCellCol =0;
                   if(map.containsKey("groupFields") && !StringUtils.isEmpty(map.get("groupFields"))) {
                       String fields = map.get("groupFields").toString();
                       String[] groupFieldArray = fields.split(",");
                       leftCellCol = getLeftCellCol(groupFieldArray,list);
                       groupFields.add(fields);
                   }
                   map.put("leftCellCol",leftCellCol);
               }
           }

           List<Field> fields = new ArrayList<Field>();
           List<CellDefinition> cells = new ArrayList<CellDefinition>();
           List<RowDefinition> rows = new ArrayList<RowDefinition>();
           List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
           // The report's cells, rows and columns are replaced by new lists, which the rest of
           // this method fills, so any earlier grid on the report is dropped.
           report.setCells(cells);
           report.setRows(rows);
           report.setColumns(columns);
           // Rows are numbered from 1 with no gaps: titles, header, body, one row per group, then
           // a total row. For example, one title, two groups and a total give title 1, header 2,
           // body 3, groups 4 and 5, and total 6.
           int rowNumber=1;

           for(ReportTitle title:titles){
               RowDefinition rowTitle = new RowDefinition();
               rowTitle.setRowNumber(rowNumber);
               rowTitle.setHeight(title.getHeight());
               rowTitle.setBand(Band.headerrepeat);
               rows.add(rowTitle);
               // The assigned row is stored on the title because generateTitle reads it when the
               // title cell is built below.
               title.setRownumber(rowNumber++);
          }

          // 生成报表度头
           RowDefinition rowHead = new RowDefinition();
           rowHead.setRowNumber(rowNumber);
           rowHead.setHeight(18);
           rowHead.setBand(Band.headerrepeat);
           rowNumber++;
           rows.add(rowHead);

          // 添加报表主体行
          RowDefinition row = new RowDefinition();
          row.setRowNumber(rowNumber);
          row.setHeight(18);
          rows.add(row);
          rowNumber++;

        // 添加报表分组行
        if(!StringUtils.isEmpty(groupsList) && groupsList.size()>0) {
            for (int i=0;i<groupsList.size();i++){
                RowDefinition rowGroup = new RowDefinition();
                rowGroup.setRowNumber(rowNumber);
                rowGroup.setHeight(18);
                rows.add(rowGroup);
                rowNumber++;
            }
        }

           // 添加报表合计行
           if(fieldList.stream().anyMatch( e -> !StringUtils.isEmpty(e.get("summaryType")))){
               // At most one total row is added, and only when some field has a non-empty
               // summaryType. rowNumber is not advanced because no row follows it.
               RowDefinition rowtotal = new RowDefinition();
               rowtotal.setRowNumber(rowNumber);
               rowtotal.setHeight(18);
               rowtotal.setBand(Band.summary);
               rows.add(rowtotal);
           }

           for (ReportTitle title:titles){
               // Each title spans as many columns as there are fields.
               CellDefinition cellTitle =this.generateTitle(title,fieldList.size(),style);
               cells.add(cellTitle);

           }
           // 表头单元格生成辅助：单元格样式、数据项合计样式
          for(int i=0;i<fieldList.size();i++){

              Map<String,Object> fieldMap = fieldList.get(i);
              // For field i, the zero-based column, this loop adds a Field named by colName and a
              // header cell with colText. It then adds the body cell, the field's group summary
              // cells and, when summaryType is set, its total cell. Last comes a column definition
              // numbered i + 1. getCellSummary returns an empty list when no group lists the
              // field.
              Field field = new Field(fieldMap.get("colName").toString());

              fields.add(field);

              CellDefinition cellHeader = this.getCellHead(stylehead,fieldMap.get("colText").toString(),i,rowHead.getRowNumber());
              cells.add(cellHeader);

              CellDefinition cellBody = this.getCellBody(style,i,fieldMap,groupFields,row.getRowNumber());
              cells.add(cellBody);

              //如果分组使用  获取分组列
                   List<CellDefinition> cellGroups = this.getCellSummary(style, i, fieldMap,groupsList, row.getRowNumber(),fieldList);
                   if(!StringUtils.isEmpty(cellGroups) && cellGroups.size()>0)
                        cells.addAll(cellGroups);
              // 添加合计
              if(!StringUtils.isEmpty(fieldMap.get("summaryType"))) {
                  // rows.size() is passed as the total row number. Rows run from 1 with no gaps
                  // and the total row is added last, so it equals that row (6 in the example
                  // above).
                  CellDefinition cellTotal = getCellTotal(style,i,rows.size(),fieldMap,fieldList);
                  cells.add(cellTotal);
              }
              ColumnDefinition column = new ColumnDefinition();
              column.setColumnNumber(i + 1);

              // Width defaults to 150 when colWidth is missing or empty; otherwise colWidth must
              // parse as an integer.
              int width = StringUtils.isEmpty(fieldMap.get("colWidth"))?150:Integer.parseInt(fieldMap.get("colWidth").toString());
              column.setWidth(width);
              columns.add(column);
          }
          // Padding runs last so it sees every cell built above.
          this.fillEmptyCell(rows,columns,cells,style);
      return  fields;
    }

    /**
     * 填充空白单元格
     * @param rows
     * @param columns
     * @param cells
     * @param style
     */
    public void fillEmptyCell(List<RowDefinition> rows,List<ColumnDefinition> columns,List<CellDefinition> cells,CellStyle style){
        // 获取首先获起始位置
        List<CellDefinition> spans = cells.stream().filter(e->((e.getColSpan()>0)||(e.getRowSpan()>0))).collect(Collectors.toList());
        // Makes the grid complete: each row and column position with no named cell gets an empty,
        // non-expanding cell. First, cells with a column or row span add placeholder entries for
        // the positions they cover. total holds the real cells plus these placeholders, which are
        // only used for lookup and never added to cells.
        List<CellDefinition> total = new ArrayList<>();
        total.addAll(cells);
        for(CellDefinition cell:spans){
           Integer colspan =  StringUtils.isEmpty(cell.getColSpan())?0:cell.getColSpan();
           Integer rowspan =  StringUtils.isEmpty(cell.getRowSpan())?0:cell.getRowSpan();
           int rownumber = cell.getRowNumber();
           int colnumber = cell.getColumnNumber();
           // 有列跨度也有行跨度
           if(colspan>0 && rowspan>0){
                 // 跨度覆盖的矩形区域：自身所在行列起
                 for(int i=0;i<rowspan ;i++){
                     for(int j=0;j<colspan;j++) {
                         CellDefinition def = new CellDefinition();
                         def.setColumnNumber(colnumber + j);
                         def.setRowNumber(rownumber + i);
                         def.setName(getCellName(def.getRowNumber() - 1, def.getColumnNumber() - 1));
                         total.add(def);
                     }
                 }
           }else if(rowspan>0 && colspan==0){
               for(int i=0;i<rowspan;i++){
                   rownumber = rownumber + 1;
                   CellDefinition def = new CellDefinition();
                   def.setColumnNumber(colnumber);
                   def.setRowNumber(rownumber);
                   def.setName(getCellName(def.getRowNumber() - 1, def.getColumnNumber() - 1));
                   total.add(def);
               }
           }else if(colspan>0 && rowspan==0){
               for(int i=0;i<colspan;i++){
                   colnumber = colnumber + 1;
                   CellDefinition def = new CellDefinition();
                   def.setColumnNumber(colnumber);
                   def.setRowNumber(rownumber);
                   def.setName(getCellName(def.getRowNumber() - 1, def.getColumnNumber() - 1));
                   total.add(def);
               }
           }
        }
        // Positions are matched by name, so each existing cell must carry the name getCellName
        // gives for its row and column. With 3 rows and 2 columns, A1 through B3 are checked. Each
        // check scans all of total, so the cost grows with rows times columns times cells.
        for(int i=0;i<rows.size();i++){
            for(int j=0;j<columns.size();j++){
                String cellName = getCellName(i,j);
                if(!(total.stream().anyMatch(e->cellName.equals(e.getName())))){
                    CellDefinition emptyCell = new CellDefinition();
                    emptyCell.setExpand(Expand.None);
                    emptyCell.setName(cellName);
                    emptyCell.setRowNumber(i+1);
                    emptyCell.setColumnNumber(j+1);
                    emptyCell.setValue(new SimpleValue(""));
                    // All padding cells share the same style object.
                    emptyCell.setCellStyle(style);
                    cells.add(emptyCell);
                }
            }
        }
    }


    /**
     * 设置数据源
     * @param report
     * @param datasources
     */
    public void setDataSource(ReportDefinition report, List<DatasourceDefinition> datasources){
        // Replaces the report's datasource list with the given one.
        report.setDatasources(datasources);
    }

    protected Paper getDefaultPaper(){
        // papertype, from ureport.paperconf.paperType with A3 as the default, must be the exact
        // name of a PaperType constant; Enum.valueOf throws IllegalArgumentException otherwise.
        // Paging is fixrows, with pageSizes rows per page. Width and height come from the paper
        // type's size.
        PaperType paperType = Enum.valueOf(PaperType.class, papertype);
        Paper paper = new Paper();
        paper.setPaperType(paperType);
        paper.setLeftMargin(90);
        paper.setRightMargin(90);
        paper.setTopMargin(72);
        paper.setBottomMargin(72);
        paper.setPagingMode(PagingMode.fixrows);
        paper.setFixRows(pageSizes);
        paper.setWidth(paperType.getPaperSize().getWidth());
        paper.setHeight(paperType.getPaperSize().getHeight());
        paper.setOrientation(Orientation.landscape);
        paper.setHtmlReportAlign(HtmlReportAlign.left);
        paper.setBgImage("");
        paper.setHtmlIntervalRefreshValue(0);
        paper.setColumnEnabled(false);
        return  paper;
    }


    /**
     * col is zero-based and rowNumber one-based; col 0 with rowNumber 2 gives cell A2 in column 1.
     * The style object is used as given, so header cells built from the same style share it.
     */
    public CellDefinition getCellHead(CellStyle style,String title,int col,Integer rowNumber){
        CellDefinition cellHeader = new CellDefinition();
        cellHeader.setRowNumber(rowNumber);
        cellHeader.setExpand(Expand.None);
        cellHeader.setName(getCellName(rowNumber - 1, col));
        cellHeader.setColumnNumber(col + 1);
        cellHeader.setValue(new SimpleValue(title));
        cellHeader.setCellStyle(style);
        return cellHeader;
    }

    /**
     * 获取单元格Body样式
     * @param style
     * @param col
     * @param fieldMap
     * @param groupFields
     * @param rowNumber
     * @return
     */
    public CellDefinition getCellBody(CellStyle style,
                                    int col,
                                    Map<String, Object> fieldMap,
                                    List<String> groupFields,
                                    Integer rowNumber ){
        // The style is copied per body cell because alignment, format and white-space settings
        // differ by field.
        CellStyle bodystyle = new CellStyle();
        BeanUtils.copyProperties(style, bodystyle);
        String fieldName  =  TypeUtils.castToString(fieldMap.get("colName"));
        CellDefinition cellBody = new CellDefinition();
        cellBody.setRowNumber(rowNumber);
        cellBody.setExpand(Expand.Down);
        cellBody.setName(getCellName(rowNumber - 1, col));
        cellBody.setColumnNumber(col + 1);


        // colAlign and whiteSpace must be exact constant names of Alignment and WhiteSpace;
        // valueOf throws IllegalArgumentException otherwise.
        if(!StringUtils.isEmpty(fieldMap.get("colAlign")))
            bodystyle.setAlign(Alignment.valueOf(fieldMap.get("colAlign").toString()));
        // 设置格式化串
        if (!StringUtils.isEmpty(fieldMap.get("colFormat")))
            bodystyle.setFormat(fieldMap.get("colFormat").toString());
        //设置超长文本格式样
        if(!StringUtils.isEmpty(fieldMap.get("whiteSpace"))){
           bodystyle.setWhiteSpace(WhiteSpace.valueOf(fieldMap.get("whiteSpace").toString()));
        }
        cellBody.setCellStyle(bodystyle);

        DatasetValue value = new DatasetValue();
        value.setDatasetName(TypeUtils.castToString(fieldMap.get("dsName")));

        // A field named in any group's groupFields aggregates as group; every other field
        // aggregates as select.
        if(isGroupField(fieldName,groupFields)){
            value.setAggregate(AggregateType.group);
        }else{
            value.setAggregate(AggregateType.select);
        }
        value.setProperty(fieldName);
        value.setOrder(Order.none);
        // When colDataset is set, the value is mapped through a second dataset. Its name is made
        // to carry exactly one leading RDS_, so "users" and "RDS_users" both give "RDS_users".
        // colKeyField and colValueField name the key and value properties in that dataset.
        if(!StringUtils.isEmpty(TypeUtils.castToString(fieldMap.get("colDataset")))){
            value.setMappingType(MappingType.dataset);
            String mapDataset = String.format("RDS_%1$s",TypeUtils.castToString(fieldMap.get("colDataset")).replaceFirst("^RDS_", ""));
            value.setMappingDataset(mapDataset);
            value.setMappingValueProperty(TypeUtils.castToString(fieldMap.get("colValueField")));
            value.setMappingKeyProperty(TypeUtils.castToString(fieldMap.get("colKeyField")));
        }else{
            value.setMappingType(MappingType.simple);
        }
        cellBody.setValue(value);
        return  cellBody;
    }


    public List<CellDefinition>  getCellSummary(CellStyle style,
                                 int col,
                                 Map<String, Object> fieldMap,
                                 List<Map<String,Object>> groupsList,
                                 Integer rowNumber,
                                 List<Map<String, Object>> fieldList){
        // Builds one cell per group whose reportsummarydetail lists this field. Group i goes to
        // row rowNumber + i + 1, so with body row 3 the groups use rows 4, 5 and so on. A group
        // without a matching entry adds no cell, and fillEmptyCell later pads that position.
        String fieldName = fieldMap.get("colName").toString();
         CellStyle  summaryStyle  = new CellStyle();
        BeanUtils.copyProperties(style, summaryStyle);
        summaryStyle.setBold(true);
        if (!StringUtils.isEmpty(fieldMap.get("colFormat")))
            summaryStyle.setFormat(fieldMap.get("colFormat").toString());

        List<CellDefinition> cells = new ArrayList<>();
        Integer rowIndex = rowNumber;

        for(int i =0;i<groupsList.size();i++){
            rowIndex++;
            // Each group must be a fastjson JSONObject holding a reportsummarydetail array.
            // getDefaultGrid must already have stored leftCellCol in it; otherwise the cast, the
            // array access or the leftCellCol lookup fails.
            JSONObject group  = (JSONObject)groupsList.get(i);
            JSONArray  array  =   group.getJSONArray("reportsummarydetail");
            // 如果未有匹配字段跳过
            if(!(array.stream().anyMatch(e -> fieldName.equals(JSON.parseObject(e.toString()).get("colName")))))
                continue;

            // Only the first detail entry whose colName equals this field is used, and it must be
            // a map for the cast.
            Map<String,Object> groupFieldMap =(Map<String, Object>) (array.stream().filter(e -> fieldName.equals(JSON.parseObject(e.toString()).get("colName"))).collect(Collectors.toList())).get(0);

            String summaryType = groupFieldMap.get("summaryType").toString();
                  // 每个分组单元格各用一份样式
                  CellStyle cellStyle = new CellStyle();
                  BeanUtils.copyProperties(summaryStyle, cellStyle);
                  // Summary types are compared here with the SummaryType names, case-sensitively,
                  // whereas getCellTotal ignores case. A TEXT label is right-aligned; other types
                  // take colAlign when it is set.
                  if(summaryType.equals(SummaryType.TEXT.toString()))
                      cellStyle.setAlign(Alignment.right);
                  else  if (!StringUtils.isEmpty(fieldMap.get("colAlign")))
                         cellStyle.setAlign(Alignment.valueOf(fieldMap.get("colAlign").toString()));

                  CellDefinition cell = new CellDefinition();
                  cell.setExpand(Expand.None);
                  cell.setRowNumber(rowIndex);
                  cell.setColumnNumber(col + 1);
                  cell.setName(getCellName(cell.getRowNumber() - 1, cell.getColumnNumber() - 1));
                  // The left parent is the cell at the group's leftCellCol column in the body row,
                  // or root when leftCellCol is -1. For example, leftCellCol 1 with body row 3
                  // gives B3. The top parent is always root.
                  cell.setLeftParentCellName(getGroupFieldLeftCol(Integer.valueOf(group.get("leftCellCol").toString()), rowNumber));
                  cell.setTopParentCellName("root");

                  if(summaryType.equals(SummaryType.TEXT.toString())) {
                      cell.setValue(new SimpleValue(groupFieldMap.get("summaryMemo").toString()));
                  }else if(summaryType.equals(SummaryType.EXPRESSION.toString())) {
                      // The memo is lowercased so transfer can match the lowercased field names.
                      // Field names then become cell names in this group's row.
                      String expression = groupFieldMap.get("summaryMemo").toString().toLowerCase();
                      expression = transfer(expression, cell.getRowNumber(), fieldList);
                      cell.setValue(new ExpressionValue(expression));
                  }else {
                      // Any other type becomes a call on this field's body cell, named by the type
                      // in lower case: SUM in column C with body row 3 gives sum(C3).
                      cell.setValue(new ExpressionValue(summaryType.toLowerCase() + "(" + getCellName(rowNumber - 1, col) + ")"));
                  }
                  cell.setCellStyle(cellStyle);
                  cells.add(cell);
        }
          return cells;
    }


    /**
     * 生成合计单元格
     * @param style
     * @param col
     * @param row
     * @param fieldMap
     * @param fieldList
     * @return
     */
    public CellDefinition getCellTotal(CellStyle style,
            int col,
            int row,
            Map<String, Object> fieldMap,
            List<Map<String, Object>> fieldList){
        // row is the one-based total row and col is zero-based, so row 6 with col 2 gives C6. The
        // bold copy keeps the caller's style unchanged.
        CellStyle totalstyle = new CellStyle();
        BeanUtils.copyProperties(style, totalstyle);
        totalstyle.setBold(true);
        String fieldName  =  TypeUtils.castToString(fieldMap.get("colName"));
        CellDefinition cellTotal = new CellDefinition();
        cellTotal.setExpand(Expand.None);
        cellTotal.setRowNumber(row);
        cellTotal.setColumnNumber(col + 1);
        cellTotal.setName(getCellName(row - 1, col));

        if (!StringUtils.isEmpty(fieldMap.get("colAlign")))
            totalstyle.setAlign(Alignment.valueOf(fieldMap.get("colAlign").toString()));
        // 设置格式化串
        if (!StringUtils.isEmpty(fieldMap.get("colFormat")))
            totalstyle.setFormat(fieldMap.get("colFormat").toString());

        cellTotal.setCellStyle(totalstyle);
        // TEXT and EXPRESSION are matched ignoring case. TEXT shows summaryMemo as it is.
        // EXPRESSION turns field names in the lowercased memo into cell names on the total row.
        // Any other type reads the field from a dataset named dsName plus _TOTAL, so "orders"
        // gives "orders_TOTAL".
        if(fieldMap.get("summaryType").toString().equalsIgnoreCase("TEXT")){
            cellTotal.setValue(new SimpleValue(fieldMap.get("summaryMemo").toString()));
        }else if(fieldMap.get("summaryType").toString().equalsIgnoreCase("EXPRESSION")) {
            String expression = fieldMap.get("summaryMemo").toString().toLowerCase();
            expression = transfer(expression, row, fieldList);
            cellTotal.setValue(new ExpressionValue(expression));
        }else{
            DatasetValue value = new DatasetValue();
            value.setDatasetName(TypeUtils.castToString(fieldMap.get("dsName"))+"_TOTAL");
            value.setAggregate(AggregateType.select);
            value.setProperty(fieldName);
            value.setOrder(Order.none);
            value.setMappingType(MappingType.simple);
            cellTotal.setValue(value);
        }
        return  cellTotal;
    }

    /**
     * 获取合计行公式转换程A,B...
     * @param expression
     * @param row
     * @param fieldList
     * @return
     */
    public String transfer(String expression,int row,List<Map<String,Object>> fieldList){
        String exp = expression;
        // Fields are ordered longest colName first, so a longer name is replaced before any
        // shorter name inside it; replacing qty first would break qty_total. The sort builds a new
        // list, so the caller's list keeps its order.
        fieldList=fieldList.stream().sorted(Comparator.comparing(x->x.get("colName").toString().length())).collect(Collectors.toList());
        Collections.reverse(fieldList);
        for (Map<String, Object> map : fieldList) {
             String colname = map.get("colName").toString().toLowerCase();
            // contains and replace work on plain substrings, so every occurrence is replaced.
            // Inserted cell names are upper case while the names and the expression are lower
            // case, so later names never match inside an inserted reference. colCol is a
            // zero-based column index: "price*qty" with price at 0, qty at 1 and row 5 gives
            // A5*B5.
            if(exp.contains(colname)){
                String cellName = getCellName(row-1,Integer.parseInt(map.get("colCol").toString()));
                exp = exp.replace(colname,cellName);
            }
        }
        return exp;
    }

    /**
     * 判断字段是否分组字段
     * @param field
     * @param list
     * @return
     */
    public boolean isGroupField(String field, List<String> list){
            // Each entry is a comma-separated groupFields string, and names match exactly with no
            // trimming, so "a, b" holds " b", not "b". The method returns true at the first match,
            // and false for an empty list or no match.
            Boolean flag =false;
          for(String item:list){
              if(Arrays.asList(item.split(",")).contains(field))
                  return true;
          }
        return  flag;
    }

    /**
     * 获取分组左侧单元格坐标
     * @param colindex
     * @param rowIndex
     * @return
     */
    public String getGroupFieldLeftCol(int colindex, int rowIndex){
        // Column -1, which getLeftCellCol returns when no group field was found, gives root.
        // Otherwise the result names the cell at zero-based colindex in one-based row rowIndex, so
        // (1, 3) gives B3.
        String cellName ="";
        if(StringUtils.isEmpty(colindex) || colindex ==-1) {
            cellName = "root";
        }else{
            cellName = getCellName(rowIndex-1,colindex);
        }
        return cellName;
    }


    public int  getLeftCellCol(String[] strs,List<String> list){
        // Keeps the largest index in list of any name in strs, starting from -1. An empty array,
        // or names absent from the list, therefore give -1. For example, list [id, dept, name]
        // with strs [name, dept] gives 2.
        int i=-1;
        for(String field:strs){
            int position = list.indexOf(field);
            if(i<position)
                i=position;
        }
        return  i;
    }

     /**
      * Replaces the report's paper settings, for example with the result of getDefaultPaper.
      */
     public void setPaper(ReportDefinition report,Paper paper){
           report.setPaper(paper);
     }
}
