package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替身：代替af-system通用模块的响应体 {code, msg, data}（该模块不在此处构建）
 */
public class R<T> {

    public static final int SUCCESS = 200;

    private final int code;

    private final String msg;

    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> ok(T data) {
        return new R<>(SUCCESS, "操作成功", data);
    }

    public static <T> R<T> fail(int code, String msg) {
        return new R<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public JSONObject parseResponseJson() {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", JSONObject.wrap(data));
        return result;
    }
}
