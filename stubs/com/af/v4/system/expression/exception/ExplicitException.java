package com.af.v4.system.expression.exception;

/**
 * 替身：代替af-system表达式模块的显式异常，即Logic中throw抛出的异常
 */
public class ExplicitException extends RuntimeException {

    private final Integer code;

    private final String detailMessage;

    public ExplicitException(String message, Integer code, String detailMessage) {
        super(message);
        this.code = code;
        this.detailMessage = detailMessage;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
