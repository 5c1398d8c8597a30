package com.af.v4.system.restful.exception;

/**
 * 资源文件不存在
 */
public class FileNotFoundException extends RuntimeException {

    private final String path;

    public FileNotFoundException(String message, String path) {
        super(message);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
