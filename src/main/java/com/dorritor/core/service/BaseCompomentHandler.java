/*
 * Contract that a product module implements to handle one component's data. It names the
 * collection and key field and answers insert, delete, update, save, query and view requests with
 * a ServiceResponse. It also offers typed query helpers that return either the first match or a
 * list.
 */
package com.dorritor.core.service;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.List;

/**
 * 组件数据处理(由产品模块实现)
 */
public interface BaseCompomentHandler {

    String getCollectionName();

    String getKeyfieldName();

    ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject);

    ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject);

    ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject);

    ServiceResponse onSave(ServiceSession session, JSONObject paramsObject);

    ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject);

    ServiceResponse view(ServiceSession session, JSONObject paramsObject);

    <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> clazz);

    <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> clazz);

    Object viewWithBean(JSONObject paramsObject);
}
