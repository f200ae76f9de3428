// Stand-in for the UReport engine's PaperSize: width and height of a paper type in points (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PaperSize {
    private int width;
    private int height;
}
