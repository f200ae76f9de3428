/*
 * Builds descriptions of a service method's inputs and outputs by reflection. methodParser finds
 * the method on a target through SpringInvoker and records its RestComponent annotation. It fills
 * caller-supplied lists with one entry per parameter and per response-model field, and returns a
 * path key for the method. Each parameter entry is a map of id, name, type, desc, must and value.
 * The value is a sample built from the ModelProperty default or a type-based placeholder. List and
 * bean parameters get a nested list of field entries from beanParse.
 */
package com.dorritor.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.util.MapAs;
import com.dorritor.core.annotation.KeepTransient;
import com.dorritor.core.annotation.ModelProperty;
import com.dorritor.core.annotation.RepositoryRestComponent;
import com.dorritor.core.annotation.RestComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ArgumentParser {
    private static final Logger log = LoggerFactory.getLogger(ArgumentParser.class);

    /**
     * Used only to look up the Method by name on the target.
     */
    @Autowired
    private SpringInvoker invoker;


    /**
     * SimpleDateFormat is not thread-safe and this singleton component shares one instance, so
     * each use synchronizes on it.
     */
    protected final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Creates a typeClass instance with its no-arg constructor and builds one entry per field from
     * ReflectUtils.getAllFieldsFilterTransient. Entries are numbered from 0 and keyed by field
     * name in a LinkedHashMap, which keeps field order. If the instance cannot be created
     * (InstantiationException or IllegalAccessException), an empty map is returned.
     */
    private Map<String, Map<String, Object>> beanParse(Class<?> typeClass, String desc, String must) {


        Map<String, Map<String, Object>> linkedMap = new LinkedHashMap<>();
        try {
            Object data = typeClass.newInstance();
            BeanWrapper bw = new BeanWrapperImpl(data);
            List<Field> fields = ReflectUtils.getAllFieldsFilterTransient(data.getClass());
            int i = 0;
            for (Field field : fields) {
                //解析出对象
                Map<String, Object> itemMap = MapAs.of("id", i++,
                        "name", field.getName(),
                        "type", field.getType(),
                        "desc", desc,
                        "must", must,
                        "value", null);
                linkedMap.put(field.getName(), itemMap);
                //模型注解优先级高于模型设置优先级
                if (field.isAnnotationPresent(ModelProperty.class)) {
                    ModelProperty modelProperty = field.getAnnotation(ModelProperty.class);
                    //检查是否有默认参数
                    if (!StringUtils.isEmpty(modelProperty.value())) {
                        try {
                            // The default text is converted to the field type by fastjson; if
                            // conversion or setting fails, the error is logged and the field keeps
                            // its initial value.
                            bw.setPropertyValue(field.getName(), TypeUtils.cast(modelProperty.value(), field.getType(), ParserConfig.getGlobalInstance()));
                        } catch (Exception e) {
                            log.error("缺省值错误:{}", e.getMessage(), e);
                        }

                    }
                    //判断是否有说明
                    if (!StringUtils.isEmpty(modelProperty.note())) {
                        itemMap.put("desc", modelProperty.note());
                    }

                    //判断是否必填项


                    if (modelProperty.required()) {
                        // When required is false, "must" keeps the text the caller passed in.
                        itemMap.put("must", modelProperty.required() ? "*必须" : "");
                    }

                }
            }

            //生成描述对象数据
            JSONObject jsonValue = (JSONObject) JSON.toJSON(data);
            Iterator<String> iterator = jsonValue.keySet().iterator();
            while (iterator.hasNext()) {
                String keyName = iterator.next();
                Map<String, Object> itemMap = linkedMap.get(keyName);
                if (itemMap != null) {
                    Object itemValue = jsonValue.get(keyName);
                    // Dates are shown as yyyy-MM-dd, for example a date on the first of March 2024
                    // becomes "2024-03-01".
                    if (itemValue != null && itemValue instanceof Date) {
                        synchronized (formatter) {
                            itemValue = formatter.format(itemValue);
                        }
                    }
                    itemMap.put("value", TypeUtils.castToString(itemValue));
                }
            }

        } catch (InstantiationException | IllegalAccessException e) {
        }
        return linkedMap;
    }

    /**
     * Parameter.getName gives real names only when the class was compiled with -parameters;
     * otherwise names look like arg0. The first generic argument is loaded with Class.forName on
     * its type name. For List<String> that gives String. For List<Map<String,Object>> the name
     * includes the type arguments, so the lookup fails, the error is logged, and Object is kept.
     * The id is always 1.
     */
    private Map<String, Object> parameterParser(Parameter item, Type genericType) {
            String name = item.getName();
            String type = item.getType().getName();
            String desc = "";
            String value = null;
            String must="";

            Class<?> actualTypeClazz = Object.class;
        try {
            if (genericType instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) genericType;
                Type[] typeList = parameterizedType.getActualTypeArguments();
                if (typeList != null && typeList.length > 0) {
                    actualTypeClazz = Class.forName(typeList[0].getTypeName());
                }


            }
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
        }

        Map<String, Object> paramsMap = MapAs.of("id", 1,
                "name", name,
                "type", type,
                "desc", desc,
                "must", must,
                "value", value);
            //模型注解优先级高于模型设置优先级
            boolean isModelProperty = item.isAnnotationPresent(ModelProperty.class);
        // When present, the annotation's note replaces desc even if empty, and an empty default
        // value counts as no default.
        if (isModelProperty) {
            ModelProperty modelProperty = item.getAnnotation(ModelProperty.class);
            desc = modelProperty.note();
            must = modelProperty.required() ? "*必须" : "";
            value = StringUtils.isEmpty(modelProperty.value()) ? null : modelProperty.value();
            paramsMap.put("desc", desc);
            paramsMap.put("must", must);
            paramsMap.put("value", value);

        }

        // The value column becomes a sample of the parameter type. Matching is by exact class, so
        // a primitive int parameter goes to the final branch. For example, an Integer with default
        // "5" gives 5, and without a default gives 1.
        Object response;
        if (item.getType().equals(String.class)) {
            response = (value == null) ? "" : value;
        } else if (item.getType().equals(Integer.class)) {
            response = (value == null) ? 1 : TypeUtils.castToInt(value);
        } else if (item.getType().equals(Long.class)) {
            response = (value == null) ? 1L : TypeUtils.castToLong(value);
        } else if (item.getType().equals(Date.class)) {
            response = (value == null) ? new Date() : TypeUtils.castToDate(value);
        } else if (item.getType().equals(JSONObject.class)) {
            response = (value == null) ? new JSONObject() : JSON.parseObject(value);
        } else if (item.getType().equals(JSONArray.class)) {
            response = (value == null) ? new JSONArray() : JSON.parseArray(value);
        } else if (item.getType().equals(List.class)) {
            // A parameter "items" is listed as "items[]". Its value lists the field entries of the
            // element class; an unresolved element type means Object, which yields an empty list.
            paramsMap.put("name", String.format("%1$s[]", name));
            Map<String, Map<String, Object>> linkedMap = beanParse(actualTypeClazz, desc,must);

            List<Map<String, Object>> dataList = new ArrayList<>();
            dataList.addAll(linkedMap.values());
            response = dataList;
        } else if (item.getType().equals(Map.class)) {
            response = new HashMap<>();
        } else {
            if (value == null) {
                Map<String, Map<String, Object>> linkedMap = beanParse(item.getType(), desc,must);

                List<Map<String, Object>> dataList = new ArrayList<>();
                dataList.addAll(linkedMap.values());
                response = dataList;
            } else {
                // A default on a bean-typed parameter is parsed as JSON into that type instead of
                // listing its fields.
                response = JSON.parseObject(value, item.getType());
            }

        }

        paramsMap.put("value", response);
        return paramsMap;
    }

    /**
     * Parameters and generic types are paired by index, so List element types are known; entries
     * follow declaration order.
     */
    public List<Map<String, Object>> parameterParser(Method method, JSONObject modelObject) throws Exception {
        List<Map<String, Object>> response = new ArrayList<>();
        Parameter[] parameters = method.getParameters();


        Type[] genericTypes = method.getGenericParameterTypes();





        for (int i = 0; i < parameters.length; i++) {
            Parameter item = parameters[i];
            Type genericType = genericTypes[i];
            Map<String, Object> paramsMap = parameterParser(item, genericType);
            response.add(paramsMap);
        }

        return response;
    }


    /**
     * One entry per field of each class in responseModels, in class order and then field order.
     * desc defaults to the field name and is replaced by the ModelProperty note when present.
     * Fields marked KeepTransient are left out, and an empty responseModels gives an empty list.
     */
    public List<Map<String, Object>> responseParser(RestComponent restComponent) throws Exception {
        List<Map<String, Object>> response = new ArrayList<>();
        Class<?>[] responseClasses = restComponent.responseModels();
        if (responseClasses.length > 0) {
            for (int i = 0; i < responseClasses.length; i++) {
                Class<?> responseClass = responseClasses[i];
                List<Field> fields = ReflectUtils.getAllFieldsFilterTransient(responseClass);
                for (Field field : fields) {
                    Map<String, Object> fieldMap = new HashMap<>();
                    fieldMap.put("name", field.getName());
                    fieldMap.put("type", field.getType().getName());
                    fieldMap.put("desc", field.getName());
                    if (field.isAnnotationPresent(KeepTransient.class)) continue;

                    if (field.isAnnotationPresent(ModelProperty.class)) {
                        ModelProperty modelProperty = field.getAnnotation(ModelProperty.class);
                        fieldMap.put("desc", modelProperty.note());
                    }

                    response.add(fieldMap);
                }

            }
        }

        return response;
    }


    /**
     * The default is the lowercased simple class name plus the method name. For example,
     * OrderService.list gives "orderservice/list". With RepositoryRestComponent path "order" it
     * gives "order/list", and if the method's RestComponent path is "query" it gives
     * "order/query". The method path counts only when the class annotation is present.
     */
    private String getPathKey(Object beanObj, Method method) {
        String response = String.format("%1$s/%2$s", beanObj.getClass().getSimpleName().toLowerCase(), method.getName());
        //获取类注解路径
        if (beanObj.getClass().isAnnotationPresent(RepositoryRestComponent.class)) {
            RepositoryRestComponent annotation = AnnotationUtils.findAnnotation(beanObj.getClass(), RepositoryRestComponent.class);
            String path = annotation.path();
            response = String.format("%1$s/%2$s", path, method.getName());
            boolean isRestComponent = method.isAnnotationPresent(RestComponent.class);
            if (isRestComponent) {
                RestComponent restComponent = method.getAnnotation(RestComponent.class);
                if (!StringUtils.isEmpty(restComponent.path())) {
                    //用户自定义的path
                    response = String.format("%1$s/%2$s", path, restComponent.path());
                }
            }
        }


        return response;
    }

    /**
     * Appends to the caller's lists rather than replacing them. dataRef may be null and is set
     * only when the method carries RestComponent. A non-empty paramsSample is parsed as JSON, and
     * a parse failure propagates out of this method.
     */
    public String methodParser(Object target, String methodName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList, AtomicReference<RestComponent> dataRef) throws Exception {
        Method method = invoker.getMethod(target, methodName);
        //预先生成一个转换条件
        JSONObject modelObject = new JSONObject();
        boolean isRestComponent = method.isAnnotationPresent(RestComponent.class);
        if (isRestComponent) {
            RestComponent restComponent = method.getAnnotation(RestComponent.class);
            //设置注解引用
            if (dataRef != null) {
                dataRef.set(restComponent);
            }
            String modelValue = restComponent.paramsSample();
            if (!StringUtils.isEmpty(modelValue)) {
                modelObject = JSON.parseObject(modelValue);
            }
            //处理输出结果
            responseList.addAll(responseParser(restComponent));
        }
        // Parameter entries are added whether or not the method has a RestComponent annotation.
        paramsList.addAll(parameterParser(method, modelObject));
        log.info("{}.{} 输入参数为:{} 输出结果为:{}", target.getClass().getSimpleName(),
                methodName,
                JSON.toJSONString(paramsList),
                JSON.toJSONString(responseList));
        return getPathKey(target, method);
    }
}
