/*
 * Collects fields across a class hierarchy. getAllFieldsFilterTransient narrows that list to
 * instance fields that are not transient.
 */
package com.dorritor.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 反射工具: 类自身字段(声明顺序)在前, 其后为各级父类字段
 */
public class ReflectUtils {

    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up to and including Object, stopping when getSuperclass returns null. A field
        // shadowed by a subclass appears once for each class that declares it.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * 去掉 static 与 transient 字段
     */
    public static List<Field> getAllFieldsFilterTransient(Class<?> clazz) {
        return getAllFields(clazz).stream()
                .filter(field -> !Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
                .collect(Collectors.toList());
    }
}
