/*
 * Finds a field by name anywhere in a class's hierarchy through ReflectUtils.getAllFields, and
 * reads either its value or its transient flag.
 */
package com.product.model;

import com.dorritor.core.util.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/*
 * 实体 Bean 的反射工具: 在类及其父类中查找字段
 */
public class AbstractEntityBean {

    public static Field fetchDeclaredField(Class<?> clazz, String fieldName) {
        // The class's own fields come first, so a subclass field wins over a superclass field with
        // the same name. A missing name gives null.
        return ReflectUtils.getAllFields(clazz).stream().filter(field -> field.getName().equals(fieldName)).findFirst().orElse(null);
    }

    public static Object getFieldValue(Class<?> clazz, Object bean, String fieldName) throws IllegalAccessException {
        Field field = fetchDeclaredField(clazz, fieldName);
        if (field == null) {
            return null;
        }
        // setAccessible lets private fields be read. A missing field returns null, just as a field
        // holding null would.
        field.setAccessible(true);
        return field.get(bean);
    }

    public static boolean isTransientField(Class<?> clazz, String fieldName) {
        Field field = fetchDeclaredField(clazz, fieldName);
        return field != null && Modifier.isTransient(field.getModifiers());
    }
}
