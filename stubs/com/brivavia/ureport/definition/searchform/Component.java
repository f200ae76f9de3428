// Stand-in for the UReport engine's search-form Component: any element of a search form (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

public interface Component {
}
