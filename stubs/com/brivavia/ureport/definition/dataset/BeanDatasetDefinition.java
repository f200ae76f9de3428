// Stand-in for the UReport engine's BeanDatasetDefinition: a dataset read through a bean method (written from this project's callers).
package com.brivavia.ureport.definition.dataset;

import java.util.List;

import lombok.Data;

@Data
public class BeanDatasetDefinition implements DatasetDefinition {
    private String name;
    private String method;
    private String clazz;
    private List<Field> fields;
}
