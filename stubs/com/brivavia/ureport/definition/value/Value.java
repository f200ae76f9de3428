// Stand-in for the UReport engine's Value: the value of a report cell (written from this project's callers).
package com.brivavia.ureport.definition.value;

public interface Value {
}
