/*
 * Logs a stack trace at error level with the business type as a prefix, such as "[LOGIC]", and
 * returns the same text unchanged.
 */
package com.af.v4.system.restful.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常日志服务：记录异常堆栈，返回作为异常详细信息的文本
 */
public class ExceptionLogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionLogService.class);

    public static String getErrorInfo(String stack, BusinessType businessType) {
        LOGGER.error("[" + businessType + "]业务异常：\n" + stack);
        return stack;
    }

    public enum BusinessType {
        /**业务逻辑**/
        LOGIC
    }
}
