// Stand-in for the UReport engine's InputComponent: a labelled search-form input bound to a query parameter (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import lombok.Data;

@Data
public abstract class InputComponent implements Component {
    private String label;
    private String bindParameter;
    private String type;
    private LabelPosition labelPosition;

    abstract String inputHtml(RenderContext context);
}
