// Stand-in for the UReport engine's SpringBeanDatasourceDefinition: a datasource served by a Spring bean (written from this project's callers).
package com.brivavia.ureport.definition.datasource;

import com.brivavia.ureport.definition.dataset.DatasetDefinition;

import java.util.List;

import lombok.Data;

@Data
public class SpringBeanDatasourceDefinition implements DatasourceDefinition {
    private String id;
    private String name;
    private String beanId;
    private String proxy;
    private List<DatasetDefinition> datasets;

    public DatasourceType getType() {
        return DatasourceType.spring;
    }
}
