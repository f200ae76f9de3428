/*
 * Declares four overloads of a generic logger that each take a ServiceSession, an old and a new
 * value and an OperationFlag; two pass the values as objects of type T, two as JSONObjects with a
 * Class<T>, and one of each pair adds a DataSource.
 */
package com.dorritor.core.service;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import javax.sql.DataSource;

public interface OpLogService {

	<T> void logger(ServiceSession sess, T oldObj, T newObj, OperationFlag flag);

	<T> void logger(ServiceSession sess, T oldObj, T newObj, DataSource logDataSource, OperationFlag flag);

	<T> void logger(ServiceSession sess, JSONObject oldObj, JSONObject newObj, Class<T> clazz, OperationFlag flag);

	<T> void logger(ServiceSession sess, JSONObject oldObj, JSONObject newObj, Class<T> clazz, DataSource logDataSource, OperationFlag flag);
}
