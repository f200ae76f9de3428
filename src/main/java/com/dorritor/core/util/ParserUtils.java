/*
 * String helpers for bean names and for prefix/suffix placeholders.
 */
package com.dorritor.core.util;

import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 名称与占位符解析
 */
public class ParserUtils {

    public static String lowerCaseFirst(String name) {
        // Spring's uncapitalize lowercases only the first character and returns null or empty
        // input as is.
        return StringUtils.uncapitalize(name);
    }

    /**
     * 把 text 中的每个 prefix+name+suffix 替换为参数 name 的值, 参数不存在时替换为空串
     */
    public static String parseNameHolder(String prefix, String suffix, String text, Map<String, Object> params) {
        StringBuilder response = new StringBuilder();
        int start = 0;
        int begin;
        while ((begin = text.indexOf(prefix, start)) >= 0) {
            int end = text.indexOf(suffix, begin + prefix.length());
            // A prefix with no suffix after it ends the scan, and the remainder is copied
            // literally.
            if (end < 0) {
                break;
            }
            Object value = params.get(text.substring(begin + prefix.length(), end));
            // Example: with prefix "${" and suffix "}", the text "a${x}b${y}" and params {x=1}
            // give "a1b", because the missing y becomes nothing.
            response.append(text, start, begin).append(value == null ? "" : value);
            start = end + suffix.length();
        }
        return response.append(text.substring(start)).toString();
    }
}
