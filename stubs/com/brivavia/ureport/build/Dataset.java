// Stand-in for the UReport engine's Dataset: a named list of rows (written from this project's callers).
package com.brivavia.ureport.build;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Dataset {
    private String name;
    private List<?> data;
}
