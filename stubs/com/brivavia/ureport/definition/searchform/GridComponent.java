// Stand-in for the UReport engine's GridComponent: a grid row of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import java.util.List;

import lombok.Data;

@Data
public class GridComponent implements Component {
    private boolean showBorder;
    private int borderWidth;
    private String borderColor;
    private String type;
    private List<ColComponent> cols;
}
