/*
 * Exposes each @RestComponent method of the @RepositoryRestComponent beans as a POST endpoint
 * whose path comes from ArgumentParser.methodParser. When the context refreshes, the scan records
 * the bean name, method name and note for each path in the table, and maps every new path to
 * onRequest. Each request then looks its servlet path up in that table, turns the JSON body into
 * parameters, puts a fresh session on the thread through SpringContext and calls SpringInvoker.
 * The table is the state shared between registration and requests, so a path answers only after
 * the refresh has run.
 */
package com.dorritor.core.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;
import com.dorritor.core.annotation.RepositoryRestComponent;
import com.dorritor.core.annotation.RestComponent;
import com.dorritor.core.component.MapTable;
import com.dorritor.core.util.ArgumentParser;
import com.dorritor.core.util.SpringInvoker;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * REST 组件方法的登记与调用: 路径 -> (beanName, methodName, note)
 */
@RestController
public class DataRestController {

    private static final Logger log = LoggerFactory.getLogger(DataRestController.class);

    /**
     * Written only during the context refresh and read by every request after it.
     */
    private final MapTable<String, Object> table = new MapTable<>();

    @Autowired
    private SpringInvoker invoker;

    @Autowired
    private ArgumentParser parser;

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;

    /**
     * Hands out the same table the controller reads, so changes made through it change request
     * routing.
     */
    public MapTable<String, Object> getTable() {
        return table;
    }

    /**
     * 登记所有 @RepositoryRestComponent Bean 的 @RestComponent 方法, 并把每个路径的 POST 请求映射到 onRequest
     */
    @EventListener
    public void onContextRefreshed(ContextRefreshedEvent event) throws NoSuchMethodException {
        // Looked up once so every path maps to the same handler; the parameter types must match
        // onRequest exactly, or the lookup throws and no path is registered.
        Method handlerMethod = DataRestController.class.getMethod("onRequest", HttpServletRequest.class, String.class);
        Map<String, Object> beans = event.getApplicationContext().getBeansWithAnnotation(RepositoryRestComponent.class);
        for (Map.Entry<String, Object> entry : beans.entrySet()) {
            String beanName = entry.getKey();
            // 代理背后的对象: 类与方法上的注解, 参数名都在它上面
            Object component = invoker.getRealComponent(beanName);
            // getUserClass strips a CGLIB subclass so the scan sees the declared class; getMethods
            // yields public methods only, inherited ones included.
            for (Method method : ClassUtils.getUserClass(entry.getValue()).getMethods()) {
                // Bridge methods are skipped so that a generic override is not registered a second
                // time under the same name.
                if (method.isBridge() || !method.isAnnotationPresent(RestComponent.class)) {
                    continue;
                }
                try {
                    // The path key is whatever methodParser returns for this method name; the two
                    // fresh lists and the null are only passed through here.
                    String pathKey = parser.methodParser(component, method.getName(), new ArrayList<>(), new ArrayList<>(), null);
                    // Only a new path gets a mapping, so a second refresh or a second method that
                    // yields the same path leaves the existing mapping in place.
                    if (!table.containsKey(pathKey)) {
                        handlerMapping.registerMapping(RequestMappingInfo.paths(pathKey).methods(RequestMethod.POST)
                                .options(handlerMapping.getBuilderConfiguration()).build(), this, handlerMethod);
                    }
                    // On a repeated path these puts overwrite the row, so the method seen last is
                    // the one that gets called.
                    table.put(pathKey, "beanName", beanName);
                    table.put(pathKey, "methodName", method.getName());
                    table.put(pathKey, "note", method.getAnnotation(RestComponent.class).note());
                    log.info("登记API:{} -> {}.{}", pathKey, beanName, method.getName());
                } catch (Exception e) {
                    // A failing method is logged and skipped, and the scan goes on with the rest.
                    log.error("登记API【{}.{}】失败:{}", beanName, method.getName(), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 调用登记的路径(POST): JSON 请求体的键为方法参数名, 返回方法结果的 JSON
     */
    public ResponseEntity<String> onRequest(HttpServletRequest request, @RequestBody(required = false) String body) {
        // The servlet path must equal the key as registered for the lookup to hit.
        String pathKey = request.getServletPath();
        if (!table.containsKey(pathKey)) {
            String message = String.format("在线API调用:路径【%1$s】未找到对应方法", pathKey);
            // No session exists yet at this point, so the failure response is built without one.
            return answer(HttpStatus.NOT_FOUND, ServiceResponse.buildFailure(null, "404", message));
        }
        // SpringInvoker takes its target as "beanName.methodName"; for example, a bean
        // goodsExposer with method onQuery gives "goodsExposer.onQuery".
        String component = table.get(pathKey, "beanName") + "." + table.get(pathKey, "methodName");
        // A missing or blank body becomes an empty object, so the method receives no parameters
        // from the body.
        JSONObject paramsObject = StringUtils.hasText(body) ? JSON.parseObject(body) : new JSONObject();

        // Each call runs under a new session whose enterprise id and user id are both 0.
        ServiceSession session = new ServiceSession();
        session.setEnt_id(0L);
        session.setUser_id(0L);
        // Clearing must come before the put: the reused thread may still hold an older session or
        // page values, and clearing after the put would drop the new session.
        SpringContext.clear();
        SpringContext.putSession(session);
        try {
            // Both references are passed in empty and are not read afterwards.
            Object result = invoker.invoke(component, paramsObject, new AtomicReference<>(), new AtomicReference<>());
            return answer(HttpStatus.OK, result);
        } catch (RuntimeException e) {
            log.error("在线API调用【{}】失败:{}", component, e.getMessage(), e);
            // The code comes from a ServiceRuntimeException that carries one, and is "500"
            // otherwise; either way the HTTP status is 500, so a code of "10016" appears only in
            // the body.
            String code = e instanceof ServiceRuntimeException sre && sre.getCode() != null ? sre.getCode() : "500";
            return answer(HttpStatus.INTERNAL_SERVER_ERROR, ServiceResponse.buildFailure(session, code, e.getMessage()));
        }
    }

    private ResponseEntity<String> answer(HttpStatus status, Object data) {
        // Every answer, success or failure, is the fastjson text of data sent with a JSON content
        // type.
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(JSON.toJSONString(data));
    }
}
