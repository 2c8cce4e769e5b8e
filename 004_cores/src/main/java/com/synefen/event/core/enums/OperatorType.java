/*
 * Lists the three kinds of row change: insert, update, delete.
 */
package com.synefen.event.core.enums;

/**
 * 数据操作类型
 */
public enum OperatorType {
    INSERT,
    UPDATE,
    DELETE
}
