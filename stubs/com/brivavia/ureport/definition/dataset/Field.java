// Stand-in for the UReport engine's Field: a field of a dataset (written from this project's callers).
package com.brivavia.ureport.definition.dataset;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Field {
    private String name;
}
