/*
 * Calls a named public method on a target object by reflection, building its arguments from a
 * fastjson JSONObject keyed by parameter name. invoke resolves the method through
 * getMethod(Object, String), which delegates to getFirstMethod and then getSuperFirstMethod. That
 * search tries a fixed list of common signatures first, then public methods declared on the class,
 * then all public methods. Each parameter value is converted with toJavaObject, toJavaObjectList
 * or fastjson casts, and the method is run through Spring's ReflectionUtils.
 */
package com.dorritor.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.model.ServiceSession;
import com.dorritor.core.deserializer.BeanDeserializer;
import com.dorritor.core.deserializer.DeserializerConfig;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.multipart.MultipartFile;

public class BaseInvoker {
	private static final Logger log = LoggerFactory.getLogger(BaseInvoker.class);
	
	/**
	 * Converts one JSON object to clazz using the BeanDeserializer registered for that class in
	 * the global DeserializerConfig; only when none is registered does it round-trip the JSON text
	 * through fastjson.
	 */
	public Object toJavaObject(JSONObject jsonObject,Class<?> clazz) {
		BeanDeserializer beanDeserializer=DeserializerConfig.getGlobalInstance().get(clazz);
        if(beanDeserializer!=null) {
        	return beanDeserializer.deserializer(jsonObject);
        }
        return JSON.parseObject(jsonObject.toString(), clazz);
	}
	
	/**
	 * The element type comes from the caller: invoke passes the first generic argument of the
	 * parameter, or Object when the parameter is not parameterized, so a raw List yields plain
	 * fastjson values.
	 */
	public Object toJavaObjectList(JSONArray jsonArray,Class<?> clazz) {
		return JSON.parseArray(jsonArray.toString(), clazz);
	}
	
	/**
	 * 获取第一个匹配的方法
	 *
	 * @Param classzz
	 * @Param name
	 * @Param parameterTypes
	 * @return
	 */
	private Method getMethod(
			Class<?> classzz,
			String name,
			Class<?> ... parameterTypes
			) {
		// Stays null when getMethod throws, such as NoSuchMethodException for a signature the
		// class lacks, so callers test for null instead of catching.
		Method classmethod=null;
		try {
			classmethod=classzz.getMethod(name,parameterTypes);
		}catch(Exception ex) {
			if (classzz.isInterface()) {
				log.error("classzz. interface");
			}
		}
		return classmethod;
	}
	/**
	 * 获取第一个匹配方法
	 *
	 * @Param clazz
	 * @Param methodName
	 * @return
	 */
	public Method getSuperFirstMethod(Class<?> clazz,String methodName) {
		// Candidate signatures, tried in this order, and the first exact public match wins; a
		// method overloaded as (ServiceSession, JSONObject) and (ServiceSession, String) resolves
		// to the JSONObject form.
		List<Class<?>[]> paramsList=Arrays.asList(
            new Class<?>[]{
                ServiceSession.class,
                JSONObject.class,
            },
            new Class<?>[]{
                ServiceSession.class,
                String.class,
            },
            new Class<?>[]{
                ServiceSession.class,
                String.class,
                List.class,
            },
            new Class<?>[]{
                String.class,
            },
            new Class<?>[]{
            	ServiceSession.class,
                String.class,
                MultipartFile.class,
            },
            new Class<?>[] {
            	ServiceSession.class,
                String.class,
                OutputStream.class,
            }
		);
		for(Class<?>[] itemClass:paramsList) {
	        Method response=getMethod(clazz,methodName,itemClass);
		    if (response!=null) {
		    	return response;
		    }
	    }
		// 常用参数形式之后：本类声明的公共方法
		Method [] methods = clazz.getDeclaredMethods();
		for(Method method:methods) {
			// The name match ignores case, so a request for query also finds a public Query;
			// getDeclaredMethods returns methods in no particular order, so which overload is
			// picked here is not fixed.
			if (method.getName().equalsIgnoreCase(methodName) && Modifier.isPublic(method.getModifiers())) {
				return method;
			}
		}
		try {
		    // The last fallback also reaches inherited public methods, again ignoring case and
		    // without checking parameters.
		    Method [] methodAll = clazz.getMethods();
		    for(Method method:methodAll) {
			   if (method.getName().equalsIgnoreCase(methodName)) {
				  return method;
			   }
		    }
            return null;
		}catch(Exception ex){
			if (clazz.isInterface()) {
				log.error("classzz. interface");
			}
		}
		return null;
	}
	
	
	/**
	 * 获取第一个匹配方法
	 *
	 * @Param clazz
	 * @Param methodName
	 * @return
	 */
	public Method getFirstMethod(Class<?> clazz,String methodName) {
		return getSuperFirstMethod(clazz,methodName);
	}
	/**
	 * 获取类中指定方法
	 *
	 * @Param target
	 * @Param methodName
	 * @return
	 */
	public Method getMethod(Object target, String methodName) {
		Method response=getFirstMethod(
	            target.getClass(),
	            methodName
		);
        return response;
	}
	/*
	 * 调用函数
	 * 
	 */
	public Object invoke(Object target, String methodName,JSONObject paramsObject) throws Exception {
		Method method=getMethod(
	            target,
	            methodName
		);
		// When no stage finds a match, the error uses a localized message built from the class
		// simple name and the method name.
		if (method==null) {
			throw new Exception(I18nUtil.getMessage("50011",new Object[] {
					target.getClass().getSimpleName(),
					methodName
			}));
		}
		List<Object> paramsList=new ArrayList<Object>();
		Type [] genericTypes=method.getGenericParameterTypes();
		Parameter [] parameters=method.getParameters();
		for(int i=0;i < parameters.length;i++) {
			Parameter paramItem=parameters[i];
			// Binding is by parameter name; unless the class file keeps parameter names, getName
			// returns synthetic names such as arg0, and those are the keys looked up.
			String name=paramItem.getName();
			Type genericType=genericTypes[i];
			// Stays Object unless the parameter is generic; for List<Foo> it becomes Foo, which
			// toJavaObjectList uses as the element type.
			Class<?> actualTypeClazz=Object.class;
			try {
			    if (genericType instanceof ParameterizedType) {
			    	ParameterizedType parameterizedType = (ParameterizedType) genericType;
			        Type[] typeList=parameterizedType.getActualTypeArguments();
			        if (typeList!=null && typeList.length >0) {
			            // Class.forName only resolves a plain class argument; a nested generic or
			            // wildcard type name throws ClassNotFoundException, which is logged,
			            // leaving Object.
			            actualTypeClazz=Class.forName(typeList[0].getTypeName());
			        }
			    }
			    
			} catch (ClassNotFoundException e) {
				log.error(e.getMessage(),e);
			}
			Object value=paramsObject.get(name);
			Object targetValue=null;
			// Conversion order: a missing key gives null, an exact class-name match passes as is,
			// JSON objects and arrays are deserialized, listed types use JSONObject's typed
			// getters, and anything else goes to TypeUtils.cast.
			if (value==null) {
				
				targetValue=null;
			} else if (value.getClass().getName().equalsIgnoreCase(paramItem.getType().getName())) {
				targetValue=value;
			} else if (value instanceof JSONObject){
				targetValue=toJavaObject((JSONObject)value,paramItem.getType());
			} else if (value instanceof JSONArray){
				targetValue=toJavaObjectList((JSONArray)value,actualTypeClazz);
			} else if (paramItem.getType().equals(String.class)) {
				log.error("params is String");
				targetValue=paramsObject.getString(name);	
			} else if (paramItem.getType().equals(Integer.class)) {
				log.error("params is Integer");
				// getIntValue converts text such as "42" to 42 and returns a primitive, which is
				// boxed back into Integer here.
				targetValue=paramsObject.getIntValue(name);	
			} else if (paramItem.getType().equals(Long.class)) {
				log.error("params is Long");
				targetValue=paramsObject.getLong(name);
			} else if (paramItem.getType().equals(Date.class)) {
				log.error("params is Date");
				targetValue=paramsObject.getDate(name);
			} else if (paramItem.getType().equals(JSONObject.class)) {
				log.error("params is JSONObject");
				targetValue=paramsObject.getJSONObject(name);
			} else if (paramItem.getType().equals(JSONArray.class)) {
				log.error("params is JSONArray");
				targetValue=paramsObject.getJSONArray(name);
			}else if (paramItem.getType().equals(List.class)) {
				log.error("params is List");
				targetValue=paramsObject.getObject(name,List.class);
			}else if (paramItem.getType().equals(Map.class)) {
				log.error("params is Map");
				targetValue=paramsObject.getObject(name,Map.class);
			} else {
				log.error("params is {}",paramItem.getType().getName());
				// Example: a parameter declared int that receives the JSON number 5 lands here,
				// because int is none of the listed boxed classes, and TypeUtils.cast converts the
				// Integer to it.
				targetValue=TypeUtils.cast(value,paramItem.getType(),ParserConfig.getGlobalInstance());
			}
			paramsList.add(targetValue);
		}
		log.error("paramsList:{}",JSON.toJSONString(paramsList));
		// Arguments are passed in parameter order; ReflectionUtils.invokeMethod rethrows failures
		// from the call as unchecked exceptions.
		return ReflectionUtils.invokeMethod(method, target, paramsList.toArray());
	}
	
}
