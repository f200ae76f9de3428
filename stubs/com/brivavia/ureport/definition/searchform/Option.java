// Stand-in for the UReport engine's Option: a label/value choice of a search-form input (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import lombok.Data;

@Data
public class Option {
    private String label;
    private String value;
}
