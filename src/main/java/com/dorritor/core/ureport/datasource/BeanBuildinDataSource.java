/*
 * Runs a named service component for a report dataset and flattens what it returns into a list of
 * row maps. loadReportData picks the component name and builds a ServiceSession from the
 * parameters. It stores that session and paging values in SpringContext, groups dotted parameter
 * keys with parameterCombine, and calls InvokerHandler. The invoker returns the resolved bean and
 * Method through AtomicReferences. getCollectionName reads a collection name from those, and
 * getResponse uses it to dig the row list out of a wrapping object, with toRow turning each
 * element into one map.
 */
package com.dorritor.core.ureport.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.base.Splitter;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.dorritor.core.annotation.RepositoryRestComponent;
import com.dorritor.core.annotation.RestComponent;
import com.dorritor.core.service.BaseCompomentHandler;
import com.dorritor.core.service.InvokerHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.functions.T;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BeanBuildinDataSource {
    /**
     * Resolves a component name to a bean method and calls it; loadReportData also reads back
     * which bean and Method it chose.
     */
    @Autowired
    InvokerHandler invoker;

    /**
     * Tries three sources in order, each only while the result is still empty: the method's
     * RestComponent rel, the class's RepositoryRestComponent collectionResourceRel, then
     * BaseCompomentHandler.getCollectionName(). A null method or bean just skips its checks, and
     * "" is returned when nothing matches.
     */
    private String getCollectionName(Object beanObj, Method method) {
        String response = "";
        //获取方法注解的集合名称
        if (method != null && method.isAnnotationPresent(RestComponent.class)) {
            RestComponent annotation = method.getAnnotation(RestComponent.class);
            response = annotation.rel();
        }

        if (StringUtils.isEmpty(response) && beanObj != null && beanObj.getClass().isAnnotationPresent(RepositoryRestComponent.class)) {
            RepositoryRestComponent annotation = AnnotationUtils.findAnnotation(beanObj.getClass(), RepositoryRestComponent.class);
            response = annotation.collectionResourceRel();
        }

        if (StringUtils.isEmpty(response) && beanObj instanceof BaseCompomentHandler) {
            BaseCompomentHandler base = (BaseCompomentHandler) beanObj;
            response = base.getCollectionName();
        }

        return response;
    }

    /**
     * Recursive unwrapping: every path ends in a freshly built list, so the result is never null,
     * and an empty List input gives an empty list.
     */
    private List<Map<String, Object>> getResponse(Object result, String collectionName) {
        List<Map<String, Object>> response = new ArrayList<>();


        // A ServiceResponse contributes only its data, which is unwrapped again with the same
        // collection name.
        if (result instanceof ServiceResponse) {
            ServiceResponse sr = (ServiceResponse) result;
            Object value = sr.getData();
            return getResponse(value, collectionName);
        }


        if (result instanceof java.util.List<?>) {
            List<?> dataList = (List<?>) result;
            for (int i = 0; i < dataList.size(); i++) {
                Object dataRow = dataList.get(i);
                response.add(toRow(dataRow));
            }


        } else if (result instanceof JSONArray) {
            JSONArray dataArray = (JSONArray) result;
            for (int i = 0; i < dataArray.size(); i++) {
                Object dataRow = dataArray.get(i);
                response.add(toRow(dataRow));
            }

        } else if (result instanceof JSONObject) {
            JSONObject dataObject = (JSONObject) result;
            // If the object has a key equal to the collection name, the value under it is taken as
            // the real data. For example, {"rows":[{..},{..}],"total":2} with collection "rows"
            // yields two rows. Otherwise the whole object becomes a single row.
            if (!StringUtils.isEmpty(collectionName) && dataObject.containsKey(collectionName)) {
                Object value = dataObject.get(collectionName);
                return getResponse(value, collectionName);
            }
            response.add(dataObject);

        } else if (result instanceof java.util.Map<?, ?>) {
            Map<String, Object> dataMap = (Map<String, Object>) result;
            if (!StringUtils.isEmpty(collectionName) && dataMap.containsKey(collectionName)) {
                Object value = dataMap.get(collectionName);
                return getResponse(value, collectionName);
            }
            response.add(dataMap);

        } else {
            // Beans, scalars and null all end up as exactly one row.
            response.add(toRow(result));
        }

        return response;
    }

    // 对象转为一行: Bean/Map 为 JSONObject, 单个值为 {value: x}
    private Map<String, Object> toRow(Object dataRow) {
        Object jsonRow = JSON.toJSON(dataRow);
        // A list element that is itself a list converts to a JSONArray and so becomes one row
        // holding it under "value".
        return jsonRow instanceof JSONObject ? (JSONObject) jsonRow : MapAs.of("value", jsonRow);
    }

    /**
     * Groups keys by their first dot-separated segment, and the text after the first dot becomes
     * the key inside the group. For example, {"a.b":1,"a.c.d":2,"x":3} gives
     * {"x":3,"a":{"b":1,"c.d":2}}. Keys without a dot stay top-level, and the input map is not
     * changed.
     */
    public Map<String, Object> parameterCombine(Map<String, Object> paramsMap) {
        log.info("parameterCombine paramsMap:{}", JSON.toJSONString(paramsMap));
        Map<String, Map<String, Object>> masterMap = new HashMap<>();
        Map<String, Object> responseMap = new HashMap<>();
        Iterator<String> iterator = paramsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String keyName = iterator.next();
            List<String> pathList = Splitter.on(".").omitEmptyStrings().splitToList(keyName);
            Optional<String> masterOptional = pathList.stream().findFirst();
            if (masterOptional.isPresent() && pathList.size() > 1) {
                String masterKey = masterOptional.get();
                String slaveKey = keyName.substring(masterKey.length() + 1);
                if (!masterMap.containsKey(masterKey)) {
                    Map<String, Object> slaveMap = new HashMap<>();
                    masterMap.put(masterKey, slaveMap);
                }

                Map<String, Object> slaveMap = masterMap.get(masterKey);
                slaveMap.put(slaveKey, paramsMap.get(keyName));

            } else {
                responseMap.put(keyName, paramsMap.get(keyName));
            }
        }

        // Groups are added after all plain keys, so a plain key "a" is replaced by the group map
        // when "a.b" is also present.
        if (masterMap.size() > 0) {
            responseMap.putAll(masterMap);
        }
        log.info("parameterCombine paramsMap:{} paramsOut:{}", JSON.toJSONString(paramsMap), JSON.toJSONString(responseMap));
        return responseMap;
    }


    /**
     * The caller's parameters map is changed: "session", "token", "entId" and "method" are removed
     * before the component is called. datasetName is only logged.
     */
    public List<Map<String, Object>> loadReportData(String dsName, String datasetName, Map<String, Object> parameters) {
        List<Map<String, Object>> response = new ArrayList<>();
        log.info("loadReportData ---> dsName:{} datasetName:{} parameters:{}", dsName, datasetName, JSON.toJSONStringWithDateFormat(parameters, JSON.DEFFAULT_DATE_FORMAT));
        String component = "";
        //检查是否包含方法名称参数
        if (!parameters.containsKey("method")) {
            log.warn("未找到请求方法名称参数,使用缺省参数:{}", dsName);
            component = dsName;
        } else {
            // A missing or empty "method" parameter falls back to dsName as the component name.
            component = TypeUtils.castToString(parameters.get("method"));
            if (StringUtils.isEmpty(component)) {
                log.warn("请求方法名称参数为空,使用缺省参数:{}", dsName);
                component = dsName;
            }
        }

        ServiceSession session = null;
        //检查是否包含会话参数

        if (parameters.containsKey("session")) {
            String sessionStr = TypeUtils.castToString(parameters.get("session"));
            session = JSON.parseObject(sessionStr, ServiceSession.class);
            parameters.remove("session");
        }


        // Only the presence of "token" matters; its value is not read, and the session gets
        // enterprise and user ids of 0.
        if (session == null && parameters.containsKey("token")) {
            session = new ServiceSession();
            session.setEnt_id(0L);
            session.setUser_id(0L);
            parameters.remove("token");
        }

        if (session == null && parameters.containsKey("entId")) {
            long entId = TypeUtils.castToLong(parameters.get("entId"));
            session = new ServiceSession();
            session.setEnt_id(entId);
            session.setUser_id(0L);
            parameters.remove("entId");
        }

        // Removed so the component name is not passed on as an argument.
        parameters.remove("method");


        // Fallback session with both ids 0, so a session is always set before the call.
        if (session == null) {
            session = new ServiceSession();
            session.setEnt_id(0L);
            session.setUser_id(0L);
            parameters.remove("entId");
        }

         // Session, page number 0 and page size 999999 are put in SpringContext before invoke, so
         // they are in place while the component runs.
         SpringContext.putSession(session);
        parameters = parameterCombine(parameters);
        SpringContext.putPageno(0);
        SpringContext.putPageSize(999999);
        JSONObject paramsObject = (JSONObject) JSON.toJSON(parameters);
        log.info("loadReportData ---> session:{} parameters:{}", JSON.toJSONString(session), JSON.toJSONStringWithDateFormat(parameters, JSON.DEFFAULT_DATE_FORMAT));
        // Out-parameters filled by invoke; getCollectionName accepts null if either stays unset.
        AtomicReference<Object> componentRef = new AtomicReference<Object>();
        AtomicReference<Method> methodRef = new AtomicReference<>();
        Object result = invoker.invoke(component, paramsObject, componentRef, methodRef);
        Object beanObj = componentRef.get();
        Method method = methodRef.get();
        String collectionName = getCollectionName(beanObj, method);


        response = getResponse(result, collectionName);
        return response;
    }


    public List<T> buildReport(String dsName, String datasetName, Map<String, Object> parameters) {
        List<T> list = new ArrayList<>();
        log.info("buildReport ---> dsName:{} datasetName:{} parameters:{}", dsName, datasetName, JSON.toJSONStringWithDateFormat(parameters, JSON.DEFFAULT_DATE_FORMAT));
        return list;
    }
}
