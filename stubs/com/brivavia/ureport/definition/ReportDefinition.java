// Stand-in for the UReport engine's ReportDefinition: the whole definition of a report (written from this project's callers).
package com.brivavia.ureport.definition;

import com.brivavia.ureport.definition.datasource.DatasourceDefinition;
import com.brivavia.ureport.definition.searchform.SearchForm;

import java.util.List;

import lombok.Data;

@Data
public class ReportDefinition {
    private String reportFullName;
    private Paper paper;
    private HeaderFooterDefinition header;
    private HeaderFooterDefinition footer;
    private SearchForm searchForm;
    private List<CellDefinition> cells;
    private List<RowDefinition> rows;
    private List<ColumnDefinition> columns;
    private List<DatasourceDefinition> datasources;
}
