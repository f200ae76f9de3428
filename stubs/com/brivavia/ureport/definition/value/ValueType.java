// Stand-in for the UReport engine's ValueType: kind of a cell value (written from this project's callers).
package com.brivavia.ureport.definition.value;

public enum ValueType {
    simple, expression
}
