// Stand-in for the UReport engine's ColumnDefinition: one column of a report definition (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class ColumnDefinition {
    private int columnNumber;
    private int width;
}
