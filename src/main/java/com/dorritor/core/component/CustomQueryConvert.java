/*
 * Turns a JSON filter object into Spring Data MongoDB Criteria and then into a Query. onConvert
 * walks the top-level keys, skipping those in keyMap and transient bean fields, and passes each
 * key to recursionParse. recursionParse picks a branch by key and value shape: $and and $or groups
 * recurse through andOrParse and objectParse, null markers become existence tests, arrays, lists
 * and comma strings become $in, and nested objects become operator maps that rowParse applies to
 * one Criteria per field. baseCreateQuery then adds a single criterion directly or wraps several
 * in one $and.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.model.AbstractEntityBean;
import com.product.service.QueryConvertHandler;
import com.dorritor.core.util.I18nUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class CustomQueryConvert implements QueryConvertHandler {
    
	/**
	 * The check is case-sensitive and looks only at suffixes. In rowParse's fallback branch, a
	 * false result means a non-empty string value for a key such as "zipcode" adds no condition at
	 * all.
	 */
	protected boolean isExactMatchKey(String key) {
		if (key.endsWith("code")) {
			return false;
		}
		if (key.endsWith("status")) {
			return false;
		}
		return true;
	}

	protected Object getObject(JSONObject paramsObject,String keyName) {
		Object value = paramsObject.get(keyName);
		return value;
	}

	/**
	 * Builds the array passed to in, nin and all. For example "a,b" becomes ["a","b"], while a
	 * string of the form "#{...}" stays whole as one element. A JSONArray is also a List, so the
	 * first branch catches it before the List branch.
	 */
	protected Object[] getObject(Object value) {
		Object[] response = null;
		if (value instanceof JSONArray jsonArray) {
			response = new Object[jsonArray.size()];
			for(int i = 0;i < jsonArray.size();i++) {
				Object obj = jsonArray.get(i);
				response[i] = obj;
			}
		}else if (value instanceof List valueList) {
			response = new Object[valueList.size()];
			for (int i = 0; i < valueList.size(); i++) {
				Object obj = valueList.get(i);
				response[i] = obj;
			}
		}else if (value instanceof String && (value.toString().startsWith("#{") && ((String) value).endsWith("}"))) {
			response = new Object[1];
			response[0] = value;
		}else {
			response = value.toString().split(",");
		}
		return response;
	}
	
	/**
	 * Applies one operator key of a field's nested object to the shared criteria, matching
	 * case-insensitively and accepting symbolic aliases. For example {"age":{">":3,"<=":9}} calls
	 * gt(3) and then lte(9) on the same where("age").
	 */
	protected void rowParse(Criteria criteria,String keyName,JSONObject paramsObject) {
		if ("$gt".equalsIgnoreCase(keyName)||">".equalsIgnoreCase(keyName)) {
			criteria.gt(getObject(paramsObject, keyName));
		}else if("$gte".equalsIgnoreCase(keyName)||">=".equalsIgnoreCase(keyName)) {
			criteria.gte(getObject(paramsObject, keyName));
		}else if("$lt".equalsIgnoreCase(keyName)||"<".equalsIgnoreCase(keyName)) {
			criteria.lt(getObject(paramsObject, keyName));
		}else if("$lte".equalsIgnoreCase(keyName)||"<=".equalsIgnoreCase(keyName)) {
			criteria.lte(getObject(paramsObject, keyName));
		}else if("$ne".equalsIgnoreCase(keyName)
				|| "<>".equalsIgnoreCase(keyName)
				|| "!=".equalsIgnoreCase(keyName) ) {
			Object value = getObject(paramsObject, keyName);
			// With a not-equal operator, the string "$null" means the field must exist rather than
			// a literal ne("$null").
			if (value instanceof String && "$null".equalsIgnoreCase(value.toString())) {
				criteria.exists(true);
			}else {
				criteria.ne(value);
			}
		}else if("$is".equalsIgnoreCase(keyName)
				|| "==".equalsIgnoreCase(keyName)
				|| "=".equalsIgnoreCase(keyName) ) {
			Object value = getObject(paramsObject, keyName);
			// With an equality operator, "$null" means the field must be absent.
			if (value instanceof String && "$null".equalsIgnoreCase(value.toString())) {
				criteria.exists(false);
			}else {
				criteria.is(getObject(paramsObject, keyName));
			}
		}else if("$in".equalsIgnoreCase(keyName)
				|| "in".equalsIgnoreCase(keyName) ){
			criteria.in(getObject(getObject(paramsObject, keyName)));
		}else if("$nin".equalsIgnoreCase(keyName)
				|| "nin".equalsIgnoreCase(keyName)
				|| "notin".equalsIgnoreCase(keyName)) {
			Object value = getObject(paramsObject, keyName);
			if(value instanceof String && "$null".equalsIgnoreCase(value.toString())) {
				criteria.exists(true);
			}else {
				criteria.nin(getObject(getObject(paramsObject, keyName)));
			}
		}else if("$all".equalsIgnoreCase(keyName) || "all".equalsIgnoreCase(keyName)) {
			criteria.all(getObject(getObject(paramsObject, keyName)));
		}else if("$exists".equalsIgnoreCase(keyName)) {
			// Uses fastjson's boolean cast, so values such as "true" or 1 are accepted as well as
			// real booleans.
			boolean exists = TypeUtils.castToBoolean(paramsObject.get(keyName));
			criteria.exists(exists);
		}else if("$isnull".equalsIgnoreCase(keyName)) {
			criteria.exists(false);
		}else if("$isnotnull".equalsIgnoreCase(keyName)) {
			criteria.exists(true);
		}else if("$like".equalsIgnoreCase(keyName)
				|| "like".equalsIgnoreCase(keyName)) {
			Object value = getObject(paramsObject, keyName);
			// A value without "%" gets one appended, so "ab" becomes the regex text "ab%". Text
			// that already contains "%" is passed through unchanged.
			if (String.valueOf(value).indexOf("%") < 0) {
				criteria.regex(value + "%");
			}else {
				criteria.regex(String.valueOf(value));
			}
		}else{
			// Any unrecognised operator key is treated as equality on its value. A comma string
			// splits into in, so "a,b" gives in("a","b") and "a" gives is("a"). Empty strings add
			// nothing, and non-string values use is.
			Object value = getObject(paramsObject, keyName);
			if (value instanceof String && !StringUtils.isEmpty(value)){
				if (isExactMatchKey(keyName)) {
					String[] parts = ((String)value).split(",");
					if (parts.length > 1) {
						criteria.in((Object[])parts);
					}else {
						criteria.is(parts[0]);
					}
				}
			}else {
				criteria.is(getObject(paramsObject, keyName));
			}

		}
	}
	
	/**
	 * Flattens every key of one object into criteria. The order follows the JSONObject's keySet.
	 */
	protected List<Criteria> objectParse(JSONObject paramsObject) {
		List<Criteria> criteriaList = new ArrayList<>();
		Set<String> keySet = paramsObject.keySet();
		for (String keyName : keySet) {
			recursionParse(criteriaList,keyName,paramsObject.get(keyName));
		}
		return criteriaList;
	}
	
	/**
	 * Shared by $and and $or. An object contributes the criteria of all its keys, and a list
	 * contributes those of each element after JSON.toJSON. An empty value yields an empty list,
	 * and any other type throws with message 10015 naming the key and the serialised value.
	 */
	protected List<Criteria> andOrParse(String keyName,Object keyValue) {
		List<Criteria> criteriaAndOrList = new ArrayList<>();
		if (!StringUtils.isEmpty(keyValue)) {
			if(keyValue instanceof JSONObject) {
				JSONObject paramsObject = (JSONObject)keyValue;
				List<Criteria> criteriaList = this.objectParse(paramsObject);
				criteriaAndOrList.addAll(criteriaList);
			}else if(keyValue instanceof List) {
				List<?> paramsArray = (List<?>)keyValue;
				for (int i = 0; i < paramsArray.size(); i++) {
					JSONObject itemObject = (JSONObject)JSON.toJSON(paramsArray.get(i));
					List<Criteria> criteriaList = objectParse(itemObject);
					criteriaAndOrList.addAll(criteriaList);
				}
			}else {
				throw new RuntimeException(I18nUtil.getMessage("10015",new Object[] {keyName,JSON.toJSONString(keyValue)}));
			}
		}
		return criteriaAndOrList;
	}

	protected List<Criteria> andParse(String keyName,Object keyValue) {
		// A guard against being called for the wrong key. It throws message 10016 with the
		// expected and actual key names.
		if (!"$and".equalsIgnoreCase(keyName)){
			throw new RuntimeException(I18nUtil.getMessage("10016",new Object[] {"$and",keyName}));
		}
		// The criteria come back flat and are added beside their siblings. The AND comes from
		// baseCreateQuery's final andOperator.
		List<Criteria> criteriaList = andOrParse(keyName, keyValue);
		return criteriaList;
	}
	
	protected Criteria orParse(String keyName,Object keyValue) {
		if (!"$or".equalsIgnoreCase(keyName)) {
			throw new RuntimeException(I18nUtil.getMessage("10016",new Object[] {"$or",keyName}));
		}
		List<Criteria> criteriaList = andOrParse(keyName, keyValue);
		// An empty $or returns null, and recursionParse then adds nothing, so no orOperator is
		// built without branches.
		if (criteriaList.size() > 0) {
			Criteria criteria = new Criteria();
			criteria.orOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
			return criteria;
		}
		return null;
	}
	
	protected void recursionParse(List<Criteria> criteriaList, String keyName, Object keyValue) {
		if ("$and".equalsIgnoreCase(keyName)){
			List<Criteria> criteriaAndList = andParse(keyName, keyValue);
			criteriaList.addAll(criteriaAndList);
		}else if("$or".equalsIgnoreCase(keyName)) {
			Criteria criteria = orParse(keyName, keyValue);
			if(criteria != null) {
				criteriaList.add(criteria);
			}
		}else if(StringUtils.isEmpty(keyValue) || ((keyValue instanceof String) && ("$null".equalsIgnoreCase(keyValue.toString()) || 
				"$isnull".equalsIgnoreCase(keyValue.toString())))) {
			Criteria criteria = new Criteria().orOperator(Criteria.where(keyName).exists(false), Criteria.where(keyName).is(""));
			criteriaList.add(criteria);
		}else if(!StringUtils.isEmpty(keyValue) && ((keyValue instanceof String) && ("$notnull".equalsIgnoreCase(keyValue.toString()) || 
				"$isnotnull".equalsIgnoreCase(keyValue.toString())))) {
			Criteria criteria = Criteria.where(keyName).exists(true);
			criteriaList.add(criteria);
		}else {
			if (keyValue instanceof JSONArray) {
				JSONArray array = (JSONArray)keyValue;
				// An array holding at least one object is read as a list of sub-filters. Each
				// object's keys are parsed at this same level, the outer key name is dropped, and
				// non-object items are ignored.
				if (checkChildJSONObject(array)) {
					for (int i = 0; i < array.size(); i++) {
						Object item = array.get(i);
						if (item instanceof JSONObject) {
							JSONObject paramsObject = (JSONObject)item;

							Set<String> keySet = paramsObject.keySet();
							for (String itemName : keySet) {
								recursionParse(criteriaList, itemName, getObject(paramsObject, itemName));
							}
						}
					}
					return;
				}else {
					// An empty array adds no condition rather than an in with no values.
					if(array.size() > 0) {
						Criteria criteria = Criteria.where(keyName).in(array);
						criteriaList.add(criteria);
					}
					return;
				}
			}else if (keyValue instanceof ArrayList) {
				ArrayList tmp = (ArrayList)keyValue;
				if (tmp.size() > 0) {
					Criteria criteria = Criteria.where(keyName).in(tmp);
					criteriaList.add(criteria);
				}
				return;
			}else if(keyValue.getClass().isArray()) {
				JSONArray parsedArray = JSONArray.parseArray(JSONObject.toJSONString(keyValue));
				if (parsedArray.size() > 0) {
					Criteria criteria = Criteria.where(keyName).in(parsedArray);
					criteriaList.add(criteria);
				}
				return;
			}else if(keyValue instanceof List<?>) {
				List<?> tmp = (List<?>)keyValue;
				if (tmp.size() > 0) {
					Criteria criteria = Criteria.where(keyName).in(tmp);
					criteriaList.add(criteria);
				}
				return;
			}else if(keyValue instanceof String && ((String) keyValue).split(",").length > 1) {
				String[] parts = ((String) keyValue).split(",");
				Criteria criteria = Criteria.where(keyName).in(parts);
				criteriaList.add(criteria);
				return;
			}else if (!(keyValue instanceof JSONObject || keyValue instanceof Map)) {
				Criteria criteria = Criteria.where(keyName).is(keyValue);
				criteriaList.add(criteria);
				return;
			}

			// Converts a Map so that the cast to JSONObject below succeeds.
			if(keyValue instanceof Map) {
				keyValue = JSONObject.toJSON(keyValue);
			}

			Criteria criteria = null;
			JSONObject paramsObject = (JSONObject)keyValue;
			Set<String> keySet = paramsObject.keySet();
			for (String itemName : keySet) {
				if ("$and".equalsIgnoreCase(keyName)){
					recursionParse(criteriaList, keyName, keyValue);
					continue;
				}else if("$or".equalsIgnoreCase(keyName)) {
					recursionParse(criteriaList, keyName, keyValue);
					continue;
				}
				// One Criteria per field is created lazily and shared by all its operators. So
				// {"age":{"$gte":1,"$lte":5}} yields a single where("age") with both bounds, and
				// an empty object adds nothing.
				if (criteria == null) {
					criteria = Criteria.where(keyName);
					criteriaList.add(criteria);
				}
				rowParse(criteria, itemName, paramsObject);
			}
		}
	}

	/**
	 * Returns true as soon as any element is a JSONObject. An empty array gives false.
	 */
	public boolean checkChildJSONObject(JSONArray array) {
		boolean flag = false;
		for (int i = 0; i < array.size(); i++) {
			Object item = array.get(i);
			if (item instanceof JSONObject) {
				return true;
			}
		}
		return flag;
	}

	/**
	 * Keys present in keyMap are skipped entirely. Keys naming transient fields of beanClass are
	 * also skipped, except $and and $or, which are always parsed.
	 */
	@Override
	public List<Criteria> onConvert(JSONObject paramsObject,Map<String, Integer> keyMap,Class<?> beanClass) {
		Set<String> keySet = paramsObject.keySet();
		List<Criteria> criteriaList = new ArrayList<>();
		for (String keyName : keySet) {
			if (!keyMap.containsKey(keyName)) {
				if (!"$and".equalsIgnoreCase(keyName)
						&& !"$or".equalsIgnoreCase(keyName)
						&& AbstractEntityBean.isTransientField(beanClass,keyName)) {
					continue;
				}
				recursionParse(criteriaList, keyName, paramsObject.get(keyName));
			}
		}
		return criteriaList;
	}

	/**
	 * A single criterion is added as it is. Two or more are wrapped in one andOperator, so several
	 * top-level conditions share one $and. An empty list leaves the query unchanged.
	 */
	@Override
	public Query baseCreateQuery(Query query, List<Criteria> criteriaList) {
		if (criteriaList.size() > 0) {
			if(criteriaList.size() < 2) {
				query.addCriteria(criteriaList.get(0));
				return query;
			}
			Criteria criteria = new Criteria();
			criteria.andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
			return query.addCriteria(criteria);
		}
		return query;
	}
}
