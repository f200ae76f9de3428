// Stand-in for the UReport engine's Band: band of a report row (written from this project's callers).
package com.brivavia.ureport.definition;

public enum Band {
    headerrepeat, summary
}
