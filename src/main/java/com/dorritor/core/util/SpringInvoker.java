/*
 * Resolves components as Spring beans by name and calls their methods through BaseInvoker's
 * getMethod and invoke. Spring injects the ApplicationContext once this bean is created, and every
 * lookup here depends on it. getRealComponent unwraps AOP proxies to the object behind them.
 * invoke instead uses the bean exactly as the context returns it.
 */
package com.dorritor.core.util;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.core.service.InvokerHandler;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 按 Spring Bean 名称调用组件方法
 */
@Component
public class SpringInvoker extends BaseInvoker implements InvokerHandler, ApplicationContextAware {

    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    public ApplicationContext getContext() {
        return context;
    }

    /**
     * Bean 上的方法, 没有该 Bean 时为 null
     */
    public Method getComponentMethod(String beanName, String methodName) {
        if (!context.containsBean(beanName)) {
            return null;
        }
        // The method is looked up on the bean as the context returns it, which may be a proxy;
        // getRealComponentMethod looks on the unwrapped object instead.
        return getMethod(context.getBean(beanName), methodName);
    }

    /**
     * Spring 代理背后的对象(不是代理时即 Bean 本身), 没有该 Bean 时为 null
     */
    public Object getRealComponent(String beanName) {
        if (!context.containsBean(beanName)) {
            return null;
        }
        Object component = context.getBean(beanName);
        Object target;
        // This loops because a proxy can wrap another proxy. getSingletonTarget returns null once
        // the object is not a proxy with a singleton target source.
        while ((target = AopProxyUtils.getSingletonTarget(component)) != null) {
            component = target;
        }
        return component;
    }

    public Method getRealComponentMethod(String beanName, String methodName) {
        Object component = getRealComponent(beanName);
        return component == null ? null : getMethod(component, methodName);
    }

    /**
     * component 形如 "bean.method"(按最后一个 '.' 拆分)
     */
    @Override
    public Object invoke(String component, JSONObject paramsObject, AtomicReference<Object> componentRef, AtomicReference<Method> methodRef) {
        int index = component.lastIndexOf('.');
        // The name is split at its last dot. Example: "order.service.query" gives bean
        // "order.service" and method "query". With no dot, index is -1 and substring throws
        // StringIndexOutOfBoundsException.
        String beanName = component.substring(0, index);
        String methodName = component.substring(index + 1);
        // getBean throws for an unknown name, unlike the lookup methods above, which return null.
        Object bean = context.getBean(beanName);
        // Both references are filled before the call, so the caller has the bean and method even
        // when the invocation throws.
        componentRef.set(bean);
        methodRef.set(getMethod(bean, methodName));
        // Unchecked exceptions pass through as they are, while checked ones are wrapped with their
        // message and cause kept.
        try {
            return invoke(bean, methodName, paramsObject);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
