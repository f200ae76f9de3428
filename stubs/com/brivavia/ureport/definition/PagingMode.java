// Stand-in for the UReport engine's PagingMode: paging mode of the paper (written from this project's callers).
package com.brivavia.ureport.definition;

public enum PagingMode {
    fitpage, fixrows
}
