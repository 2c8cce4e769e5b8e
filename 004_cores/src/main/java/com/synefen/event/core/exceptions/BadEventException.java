/*
 * An unchecked exception that takes a message or a cause; the code here uses it to rethrow SQL,
 * Kafka and invalid binlog failures.
 */
package com.synefen.event.core.exceptions;

/**
 * 无效事件(数据)异常
 */
public class BadEventException extends RuntimeException {
    public BadEventException(String message) {
        super(message);
    }

    public BadEventException(Throwable cause) {
        super(cause);
    }
}
