/*
 * Static helpers shared by both Flink functions. One compares Debezium before and after images
 * field by field. The others read author, id, org id and last modifier from a row image. getAuthor
 * tries a fixed chain of exact keys, while the other readers match keys ignoring case and take the
 * first match in key order.
 */
package com.synefen.flink.sql.utils;

import com.alibaba.fastjson.JSONObject;
import com.synefen.flink.sql.udfs.valueTypes.DataDiffChangedValueType;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class JsonObjectUtil {

    /**
     * 获取发生变化的信息
     *
     * @param op     操作动作(u-更新;c-新增;d-删除)
     * @param before 变化前
     * @param after  变化后
     */
    public static Collection<DataDiffChangedValueType.DiffChangedItemValueType> getDiff(String op, JSONObject before, JSONObject after
    ) {
        // For an update, only keys present in after are compared, as strings, and a missing image
        // counts as empty. For example, before {"A":1,"B":2} and after {"A":1,"B":3} give one item
        // B with o "2" and n "3". A key found only in before is not reported.
        DataDiffChangedValueType changedValueType = new DataDiffChangedValueType();
        if ("u".equalsIgnoreCase(op)) {
            JSONObject beforeObj = before != null ? before : new JSONObject();
            JSONObject afterObj = after != null ? after : new JSONObject();
            for (String key : afterObj.keySet()) {
                String afterValue = afterObj.getString(key);
                String beforeValue = beforeObj.getString(key);
                if (!StringUtils.equals(afterValue, beforeValue)) {
                    changedValueType.add(key, beforeValue, afterValue);
                }
            }
        } else {
            // Any other op, including null, yields one item named "action" with the op as its new
            // value.
            changedValueType.add("action", null, op);
        }
        return changedValueType.getDiffs();
    }

    public static String getAuthor(JSONObject instance) {
        // Only this reader accepts a null instance and returns null.
        if (instance == null) return null;
        String author = instance.getString("LASTMODIFIER");
        if (StringUtils.isBlank(author)) {
            author = instance.getString("AUTHOR");
        }
        if (StringUtils.isBlank(author)) {
            author = instance.getString("leave_operator_id");
        }
        if (StringUtils.isBlank(author)) {
            author = instance.getString("hired_operator_id");
        }
        return author;
    }

    public static String getId(JSONObject instance) {
        // Needs a non-null instance; the first key equal to "id" or "pkId", ignoring case, is
        // used.
        Optional<String> idOptional = instance.keySet().stream()
                .filter(key -> key.equalsIgnoreCase("id") || key.equalsIgnoreCase("pkId"))
                .findFirst();
        if (!idOptional.isPresent()) return null;
        return instance.getString(idOptional.get());
    }

    public static String getOrgId(JSONObject instance) {
        // Whichever of DOMAINID or ORGANIZATION_ID comes first in key order wins, even when its
        // value is blank.
        Optional<String> fieldOptional = instance.keySet().stream()
                .filter(key -> key.equalsIgnoreCase("DOMAINID") || key.equalsIgnoreCase("ORGANIZATION_ID"))
                .findFirst();
        if (!fieldOptional.isPresent()) return null;
        return instance.getString(fieldOptional.get());
    }

    public static String getLastModifier(JSONObject instance) {
        // Matches LASTMODIFIER in any letter case, unlike the exact key used in getAuthor.
        Optional<String> fieldOptional = instance.keySet().stream()
                .filter(key -> key.equalsIgnoreCase("LASTMODIFIER"))
                .findFirst();
        if (!fieldOptional.isPresent()) return null;
        return instance.getString(fieldOptional.get());
    }

}
