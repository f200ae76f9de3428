/*
 * Unchecked exception with an optional error code; the one-argument constructor leaves getCode
 * returning null.
 */
package com.product.exception;

/**
 * 服务运行异常, 带错误码
 */
public class ServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code;

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
