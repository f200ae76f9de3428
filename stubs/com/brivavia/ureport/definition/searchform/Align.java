// Stand-in for the UReport engine's Align: alignment of a search-form button (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

public enum Align {
    left
}
