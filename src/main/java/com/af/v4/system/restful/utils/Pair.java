/*
 * Serializable holder for two mutable public strings, col and type, which the constructor sets.
 */
package com.af.v4.system.restful.utils;

import java.io.Serializable;

/**
 * 两个字符串组成的对：列名与类型，或关联实体与外键等
 */
public class Pair implements Serializable {

    public String col;

    public String type;

    public Pair(String col, String type) {
        this.col = col;
        this.type = type;
    }
}
