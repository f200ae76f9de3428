// Stand-in for the UReport engine's DatasourceDefinition: a datasource of a report (written from this project's callers).
package com.brivavia.ureport.definition.datasource;

public interface DatasourceDefinition {
}
