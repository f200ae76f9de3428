// Stand-in for the UReport engine's DatasetDefinition: a dataset of a datasource (written from this project's callers).
package com.brivavia.ureport.definition.dataset;

import java.util.List;

public interface DatasetDefinition {
    List<Field> getFields();
}
