// Stand-in for the UReport engine's SearchForm: the search form of a report (written from this project's callers).
package com.brivavia.ureport.definition.searchform;

import java.util.List;

import lombok.Data;

@Data
public class SearchForm {
    private List<Component> components;
    private FormPosition formPosition;
}
