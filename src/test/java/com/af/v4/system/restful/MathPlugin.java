/*
 * Doubles an integer for logic that calls it under its plugin alias.
 */
package com.af.v4.system.restful;

/**
 * 测试模块plugins.xml中登记的插件
 */
public class MathPlugin {

    public int twice(int n) {
        return n * 2;
    }
}
