// Stand-in for the UReport engine's WhiteSpace: white-space mode of a cell style (written from this project's callers).
package com.brivavia.ureport.definition;

public enum WhiteSpace {
}
