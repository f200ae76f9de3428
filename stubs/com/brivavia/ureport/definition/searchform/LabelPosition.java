// Stand-in for the UReport engine's LabelPosition: label position of a search-form input (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

public enum LabelPosition {
    top, left
}
