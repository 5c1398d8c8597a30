/*
 * Renders a throwable's full printed stack trace, causes included, into a string through an
 * in-memory writer.
 */
package com.af.v4.system.restful.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionHelper {

    /**
     * 异常堆栈转为字符串
     */
    public static String stackToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
