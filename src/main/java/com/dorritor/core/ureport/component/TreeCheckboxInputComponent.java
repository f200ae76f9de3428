package com.dorritor.core.ureport.component;

import com.brivavia.ureport.definition.searchform.CheckboxInputComponent;

/**
 * 树形复选框查询条件
 */
public class TreeCheckboxInputComponent extends CheckboxInputComponent {
}
