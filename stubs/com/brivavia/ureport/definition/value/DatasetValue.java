// Stand-in for the UReport engine's DatasetValue: a cell value taken from a dataset property (written from this project's callers).
package com.brivavia.ureport.definition.value;

import com.brivavia.ureport.definition.Order;
import com.brivavia.ureport.definition.mapping.MappingType;

import lombok.Data;

@Data
public class DatasetValue implements Value {
    private String datasetName;
    private AggregateType aggregate;
    private String property;
    private Order order;
    private MappingType mappingType;
    private String mappingDataset;
    private String mappingKeyProperty;
    private String mappingValueProperty;
}
