// Stand-in for the UReport engine's ExpressionValue: an expression cell value (written from this project's callers).
package com.brivavia.ureport.definition.value;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ExpressionValue implements Value {
    private String value;
}
