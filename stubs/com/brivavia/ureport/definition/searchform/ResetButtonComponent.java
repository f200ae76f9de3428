// Stand-in for the UReport engine's ResetButtonComponent: the reset button of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import lombok.Data;

@Data
public class ResetButtonComponent implements Component {
    private String label;
    private String style;
    private String type;
    private Align align;
}
