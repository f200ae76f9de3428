// Stand-in for the UReport engine's Paper: paper settings of a report (written from this project's callers).
package com.brivavia.ureport.definition;

import lombok.Data;

@Data
public class Paper {
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;
    private PaperType paperType;
    private PagingMode pagingMode;
    private int fixRows;
    private int width;
    private int height;
    private Orientation orientation;
    private HtmlReportAlign htmlReportAlign;
    private String bgImage;
    private boolean columnEnabled;
    private int htmlIntervalRefreshValue;
    private boolean autoloader;
}
