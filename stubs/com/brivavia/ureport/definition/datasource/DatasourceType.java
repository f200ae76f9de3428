// Stand-in for the UReport engine's DatasourceType: kind of a datasource; written as the datasource's type attribute (written from this project's callers).
package com.brivavia.ureport.definition.datasource;

public enum DatasourceType {
    spring
}
