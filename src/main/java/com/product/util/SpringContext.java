/*
 * Keeps the application context in one static field shared by all threads. It keeps the request
 * session, page number and page size in thread-locals, which each thread sees on its own.
 */
package com.product.util;

import com.product.model.ServiceSession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/*
 * Spring 上下文持有者, 以及当前线程的会话与分页参数
 */
public class SpringContext {

    /**
     * Null until setInstance runs; calling getBean before that throws a NullPointerException.
     */
    private static ConfigurableApplicationContext context;

    /**
     * The getters return null for any value that was not put on the current thread.
     */
    private static final ThreadLocal<ServiceSession> sessionHolder = new ThreadLocal<>();
    private static final ThreadLocal<Integer> pagenoHolder = new ThreadLocal<>();
    private static final ThreadLocal<Integer> pageSizeHolder = new ThreadLocal<>();

    public static void setInstance(ConfigurableApplicationContext context) {
        SpringContext.context = context;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static ServiceSession getSession() {
        return sessionHolder.get();
    }

    public static void putSession(ServiceSession session) {
        sessionHolder.set(session);
    }

    public static Integer getPageno() {
        return pagenoHolder.get();
    }

    public static void putPageno(int pageno) {
        pagenoHolder.set(pageno);
    }

    public static Integer getPageSize() {
        return pageSizeHolder.get();
    }

    public static void putPageSize(int pageSize) {
        pageSizeHolder.set(pageSize);
    }

    // 线程池复用线程: 每次请求开始时清除上一请求留下的会话与分页参数
    public static void clear() {
        // remove drops the thread's entries instead of storing null; the getters return null
        // afterwards all the same.
        sessionHolder.remove();
        pagenoHolder.remove();
        pageSizeHolder.remove();
    }
}
