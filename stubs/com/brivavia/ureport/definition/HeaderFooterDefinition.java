// Stand-in for the UReport engine's HeaderFooterDefinition: page header or footer of a report (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class HeaderFooterDefinition {
    private String fontFamily;
    private int fontSize;
    private String forecolor;
    private int margin;
    private String left;
    private String center;
    private String right;
}
