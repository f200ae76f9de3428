// Stand-in for the UReport engine's CellDefinition: one cell of a report definition (written from this project's callers).
package com.brivavia.ureport.definition;

import com.brivavia.ureport.definition.value.Value;

import lombok.Data;

@Data
public class CellDefinition {
    private int rowNumber;
    private int columnNumber;
    private int rowSpan;
    private int colSpan;
    private String name;
    private Value value;
    private CellStyle cellStyle;
    // not every caller sets it (UReportUtils' default cells) and the writer writes its name
    private Expand expand = Expand.None;
    private String leftParentCellName;
    private String topParentCellName;
}
