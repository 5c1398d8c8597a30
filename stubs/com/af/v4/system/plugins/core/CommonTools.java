package com.af.v4.system.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 替身：代替af-system插件模块的通用工具
 */
public class CommonTools {

    /**
     * 把数组拼成SQL的IN列表：'a','b'
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            joiner.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return joiner.toString();
    }
}
