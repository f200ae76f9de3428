// Stand-in for the UReport engine's DateInputComponent: a date input of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import lombok.Data;

@Data
public class DateInputComponent extends InputComponent {
    private String format;

    String inputHtml(RenderContext context) {
        return "<input type='date' id='" + context.buildComponentId(this) + "' name='" + getBindParameter() + "'>";
    }
}
