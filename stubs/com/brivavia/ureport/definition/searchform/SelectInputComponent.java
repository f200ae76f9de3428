// Stand-in for the UReport engine's SelectInputComponent: a drop-down of the search form, from a dataset or fixed options (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import com.brivavia.ureport.Utils;
import com.brivavia.ureport.build.Dataset;
import com.brivavia.ureport.exception.DatasetUndefinitionException;

import java.util.List;

import lombok.Data;

@Data
public class SelectInputComponent extends InputComponent {
    private boolean useDataset;
    private String dataset;
    private String labelField;
    private String valueField;
    private List<Option> options;

    String inputHtml(RenderContext context) {
        StringBuilder sb = new StringBuilder("<select id='" + context.buildComponentId(this) + "' name='" + getBindParameter() + "'>");
        if (useDataset) {
            Dataset ds = context.getDataset(dataset);
            if (ds == null) {
                throw new DatasetUndefinitionException(dataset);
            }
            for (Object row : ds.getData()) {
                sb.append("<option value='").append(Utils.getProperty(row, valueField)).append("'>")
                    .append(Utils.getProperty(row, labelField)).append("</option>");
            }
        } else if (options != null) {
            for (Option option : options) {
                sb.append("<option value='").append(option.getValue()).append("'>").append(option.getLabel()).append("</option>");
            }
        }
        return sb.append("</select>").toString();
    }
}
