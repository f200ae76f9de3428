// Stand-in for the UReport engine's Utils: reads a property of a dataset row (written from this project's callers).
package com.brivavia.ureport;

import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

public class Utils {

    // a Map's key, else a bean property
    public static Object getProperty(Object obj, String property) {
        if (obj instanceof Map<?, ?> map) {
            return map.get(property);
        }
        return new BeanWrapperImpl(obj).getPropertyValue(property);
    }
}
