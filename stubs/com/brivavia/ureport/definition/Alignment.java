// Stand-in for the UReport engine's Alignment: cell alignment (align/valign); colAlign data feeds valueOf (written from this project's callers).
package com.brivavia.ureport.definition;

public enum Alignment {
    left, right, center, top, middle, bottom
}
