// Stand-in for the UReport engine's FormPosition: position of the search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

public enum FormPosition {
    up
}
