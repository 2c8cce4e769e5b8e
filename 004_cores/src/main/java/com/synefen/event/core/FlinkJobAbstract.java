/*
 * Base for jobs: execute logs the concrete class name and then calls coreExecute, which each
 * subclass implements.
 */
package com.synefen.event.core;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flink作业基类
 */
public abstract class FlinkJobAbstract implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(FlinkJobAbstract.class);

    public void execute() throws Exception {
        logger.error("开始执行作业:{}", this.getClass().getName());
        this.coreExecute();
    }

    protected abstract void coreExecute() throws Exception;
}
