package com.synefen.event.core;

/**
 * JSON序列化接口
 */
public interface JsonProvider {
    /**
     * 将JSON转为对象
     */
    <T> T toObject(Class<T> tClass, String json);

    /**
     * 将对象转为JSON
     */
    String getJson(Object object);
}
