/*
 * Looks up a message code in the i18n/messages bundle for the given locale, or the default one,
 * and fills its placeholders with MessageFormat. The shorter overloads pass null args and a null
 * locale.
 */
package com.dorritor.core.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 国际化消息: 类路径 i18n/messages*.properties (UTF-8), 未定义的编码原样返回
 */
public class I18nUtil {

    private static final String BUNDLE_NAME = "i18n/messages";

    public static String getMessage(String code) {
        return getMessage(code, null, null);
    }

    public static String getMessage(String code, Object[] args) {
        return getMessage(code, args, null);
    }

    public static String getMessage(String code, Object[] args, Locale locale) {
        Locale target = locale == null ? Locale.getDefault() : locale;
        // Java 9 起 properties 资源按 UTF-8 读取
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, target);
        // An unknown code comes back unchanged instead of making getString throw
        // MissingResourceException.
        if (!bundle.containsKey(code)) {
            return code;
        }
        // 数组参数(如字段名集合)按列表显示
        Object[] values = args == null ? null : Arrays.stream(args)
                .map(arg -> arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg).toArray();
        // Example: the pattern "Fields {0} missing" with args [new String[]{"a","b"}] gives
        // "Fields [a, b] missing". With null args, the placeholders stay as written.
        return new MessageFormat(bundle.getString(code), target).format(values);
    }
}
