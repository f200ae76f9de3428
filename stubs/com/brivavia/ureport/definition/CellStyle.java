// Stand-in for the UReport engine's CellStyle: style of a report cell (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class CellStyle {
    private String bgcolor;
    private int fontSize;
    private String format;
    private Alignment align;
    private Alignment valign;
    private Boolean bold;
    private Boolean italic;
    private WhiteSpace whiteSpace;
    private Border leftBorder;
    private Border rightBorder;
    private Border topBorder;
    private Border bottomBorder;
}
