/*
 * Invokes a component by name and returns, through the two references, the component object and
 * the method it resolved.
 */
package com.dorritor.core.service;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 按 "bean.method" 调用组件方法
 */
public interface InvokerHandler {

    Object invoke(String component, JSONObject paramsObject, AtomicReference<Object> componentRef, AtomicReference<Method> methodRef);
}
