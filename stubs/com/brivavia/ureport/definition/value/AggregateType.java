// Stand-in for the UReport engine's AggregateType: aggregate of a dataset value (written from this project's callers).
package com.brivavia.ureport.definition.value;

public enum AggregateType {
    group, select
}
