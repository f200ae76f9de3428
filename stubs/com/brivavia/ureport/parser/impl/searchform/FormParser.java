// Stand-in for the UReport engine's FormParser: reads a search-form component from its XML element (written from this project's callers).
package com.brivavia.ureport.parser.impl.searchform;

import org.dom4j.Element;

public interface FormParser<T> {
    T parse(Element element);
}
