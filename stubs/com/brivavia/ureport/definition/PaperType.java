// Stand-in for the UReport engine's PaperType: paper types with their sizes in points (written from this project's callers).
package com.brivavia.ureport.definition;

public enum PaperType {
    A3(new PaperSize(842, 1191)),
    A4(new PaperSize(595, 842));

    private final PaperSize paperSize;

    PaperType(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }
}
