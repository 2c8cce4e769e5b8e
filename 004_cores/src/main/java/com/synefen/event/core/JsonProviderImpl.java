/*
 * A JsonProvider backed by fastjson's static JSON methods, both for parsing into a class and for
 * serializing to a string.
 */
package com.synefen.event.core;

import com.alibaba.fastjson.JSON;

/**
 * 基于fastjson的JSON序列化(支持@JSONField)
 */
public class JsonProviderImpl implements JsonProvider {
    @Override
    public <T> T toObject(Class<T> tClass, String json) {
        return JSON.parseObject(json, tClass);
    }

    @Override
    public String getJson(Object object) {
        return JSON.toJSONString(object);
    }
}
