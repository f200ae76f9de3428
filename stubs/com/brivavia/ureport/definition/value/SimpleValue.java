// Stand-in for the UReport engine's SimpleValue: a fixed text cell value (written from this project's callers).
package com.brivavia.ureport.definition.value;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SimpleValue implements Value {
    private String value;
}
