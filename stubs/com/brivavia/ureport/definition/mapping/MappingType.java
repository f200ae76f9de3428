// Stand-in for the UReport engine's MappingType: value mapping of a dataset cell (written from this project's callers).
package com.brivavia.ureport.definition.mapping;

public enum MappingType {
    simple, dataset
}
