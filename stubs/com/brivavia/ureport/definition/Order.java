// Stand-in for the UReport engine's Order: sort order of a dataset value (written from this project's callers).
package com.brivavia.ureport.definition;

/**
 * Only none exists in this stub; the engine's Order also has asc and desc.
 */
public enum Order {
    none
}
