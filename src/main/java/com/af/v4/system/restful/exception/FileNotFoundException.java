/*
 * Unchecked exception for a missing resource file; it carries only the message text.
 */
package com.af.v4.system.restful.exception;

/**
 * 资源文件不存在，path为该资源的路径（调用方已写入message）
 */
public class FileNotFoundException extends RuntimeException {

    public FileNotFoundException(String message, String path) {
        super(message);
    }
}
