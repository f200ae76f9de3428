// Stand-in for the UReport engine's Border: one border of a cell style (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class Border {
    private int width;
    private String color;
    private BorderStyle style;
}
