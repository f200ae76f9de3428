// Stand-in for the UReport engine's HtmlReportAlign: alignment of the HTML report (written from this project's callers).
package com.brivavia.ureport.definition;

public enum HtmlReportAlign {
    left
}
