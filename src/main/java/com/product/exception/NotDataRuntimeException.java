/*
 * Exception for missing data that always carries code 10003, with either the caller's message or
 * I18nUtil's text for that code.
 */
package com.product.exception;

import com.dorritor.core.util.I18nUtil;

/**
 * 定义异常,用来当没有数据的时候抛出
 */

public class NotDataRuntimeException extends ServiceRuntimeException {

    private static final long serialVersionUID = 1L;

    public NotDataRuntimeException() {
        super("10003", I18nUtil.getMessage("10003"));
    }

    public NotDataRuntimeException(String message) {
        super("10003", message);
    }
}
