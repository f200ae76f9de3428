/*
 * A single-method hook that turns a fastjson JSONObject into a custom object.
 */
package com.dorritor.core.deserializer;

import com.alibaba.fastjson.JSONObject;

/**
 * 自定义参数反序列化
 */
public interface BeanDeserializer {

    Object deserializer(JSONObject jsonObject);
}
