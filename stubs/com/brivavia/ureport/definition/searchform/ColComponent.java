// Stand-in for the UReport engine's ColComponent: one column of a search-form grid (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import java.util.List;

import lombok.Data;

@Data
public class ColComponent {
    private int size;
    private List<Component> children;
}
