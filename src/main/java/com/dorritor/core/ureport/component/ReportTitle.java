/*
 * Lombok data holder for one report title line: value, row, value type, alignment, font size, bold
 * flag and height.
 */
package com.dorritor.core.ureport.component;

import com.brivavia.ureport.definition.Alignment;
import com.brivavia.ureport.definition.value.ValueType;

import lombok.Data;

/**
 * 报表标题行
 */
@Data
public class ReportTitle {

    // 标题内容(简单值或表达式)
    String value;

    private int rownumber;

    private ValueType type;

    private Alignment alignment;

    private int fontSize;

    private Boolean bold;

    private int height;
}
