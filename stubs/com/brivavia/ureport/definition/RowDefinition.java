// Stand-in for the UReport engine's RowDefinition: one row of a report definition (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class RowDefinition {
    private int rowNumber;
    private int height;
    private Band band;
}
