/*
 * Contract for listing or fetching one typed result from a named collection, with criteria given
 * either as a JSON parameter object, optionally paged, or as a prepared Spring Data MongoDB Query,
 * always together with the caller's session.
 */
package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

public interface TemplateQuery {
    public <T> List<T> query(ServiceSession session, JSONObject params,String collectionName, Class<T> clazz);
    public <T> List<T> query(ServiceSession session, JSONObject params,String collectionName, Class<T> clazz,Boolean isPage);
    public <T> T queryFirst(ServiceSession session, JSONObject params,String collectionName, Class<T> clazz);

    public <T> List<T> query(ServiceSession session, Query query,String collectionName, Class<T> clazz);
    public <T> T queryFirst(ServiceSession session, Query query,String collectionName, Class<T> clazz);

}
