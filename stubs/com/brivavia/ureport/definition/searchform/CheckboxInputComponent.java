// Stand-in for the UReport engine's CheckboxInputComponent: checkbox choices of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import java.util.List;

import lombok.Data;

@Data
public class CheckboxInputComponent extends InputComponent {
    private boolean optionsInline;
    private List<Option> options;

    String inputHtml(RenderContext context) {
        StringBuilder sb = new StringBuilder("<span id='" + context.buildComponentId(this) + "'>");
        for (Option option : options) {
            sb.append("<label><input type='checkbox' name='").append(getBindParameter()).append("' value='")
                .append(option.getValue()).append("'>").append(option.getLabel()).append("</label>");
        }
        return sb.append("</span>").toString();
    }
}
