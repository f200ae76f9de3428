// Stand-in for the UReport engine's SubmitButtonComponent: the submit button of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import lombok.Data;

@Data
public class SubmitButtonComponent implements Component {
    private String label;
    private String style;
    private String type;
    private Align align;
}
