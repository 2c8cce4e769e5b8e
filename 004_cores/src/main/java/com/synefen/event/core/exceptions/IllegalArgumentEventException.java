/*
 * A subtype of IllegalArgumentException that carries only a message.
 */
package com.synefen.event.core.exceptions;

/**
 * 无效参数异常
 */
public class IllegalArgumentEventException extends IllegalArgumentException {
    public IllegalArgumentEventException(String message) {
        super(message);
    }
}
