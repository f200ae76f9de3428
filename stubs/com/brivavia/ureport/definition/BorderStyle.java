// Stand-in for the UReport engine's BorderStyle: line style of a cell border (written from this project's callers).
package com.brivavia.ureport.definition;

public enum BorderStyle {
    solid
}
