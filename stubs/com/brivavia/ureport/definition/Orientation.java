// Stand-in for the UReport engine's Orientation: paper orientation (written from this project's callers).
package com.brivavia.ureport.definition;

/**
 * Only landscape exists in this stub; the engine's Orientation also has portrait.
 */
public enum Orientation {
    landscape
}
