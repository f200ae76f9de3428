/*
 * Seven summary kinds, from SUM and AVG to TEXT and EXPRESSION.
 */
package com.dorritor.core.ureport.component;

public enum SummaryType {
	SUM, MAX, MIN, COUNT, TEXT, AVG, EXPRESSION;
}
