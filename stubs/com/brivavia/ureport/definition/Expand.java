// Stand-in for the UReport engine's Expand: expand direction of a cell (written from this project's callers).
package com.brivavia.ureport.definition;

/**
 * Only Down and None exist in this stub; the engine's Expand also has Right.
 */
public enum Expand {
    Down, None
}
