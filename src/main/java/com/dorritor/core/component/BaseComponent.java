/*
 * Base class for components parameterised by a model type. getBeanClass recovers that type by
 * reflection, and checkFields checks requested field names against a model's fields.
 */
package com.dorritor.core.component;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.ResolvableType;

/**
 * 组件基类: T 为组件处理的模型类
 */
public class BaseComponent<T> {

    /**
     * 从子类声明的泛型父类(逐级向上)解析出模型类 T
     */
    @SuppressWarnings("unchecked")
    protected Class<T> getBeanClass() {
        // as(BaseComponent.class) walks the superclass chain, so a subclass of a subclass still
        // resolves T. A raw subclass resolves to null.
        return (Class<T>) ResolvableType.forClass(getClass()).as(BaseComponent.class).resolveGeneric(0);
    }

    /**
     * 检查查询字段: 返回去掉空格的字段名, 模型中不存在的字段名加入 returnSet
     */
    public static String[] checkFields(String[] paramFields, Set<String> returnSet, Field[] modelFields) {
        Set<String> modelNames = Arrays.stream(modelFields).map(Field::getName).collect(Collectors.toSet());
        String[] response = new String[paramFields.length];
        for (int i = 0; i < paramFields.length; i++) {
            response[i] = paramFields[i].trim();
            // Blank entries trim to empty and are skipped. Example: [" name ", "foo"] against a
            // model that has name returns ["name", "foo"] and adds foo to returnSet.
            if (!response[i].isEmpty() && !modelNames.contains(response[i])) {
                returnSet.add(response[i]);
            }
        }
        return response;
    }
}
