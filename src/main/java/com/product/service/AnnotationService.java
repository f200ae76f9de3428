package com.product.service;

import com.product.model.ServiceSession;

import java.util.List;

/*
 * 查询插件: 对查询结果做后续处理
 */
public interface AnnotationService {

    <T> void onAction(ServiceSession session, List<T> dataList, OperationFlag flag, Class<T> clazz);
}
