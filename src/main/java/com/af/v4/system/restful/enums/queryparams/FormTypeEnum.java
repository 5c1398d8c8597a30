/*
 * Names the four kinds of form item (input, select, file, image) and converts their lower-case
 * codes to constants.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 表单项类型
 */
public enum FormTypeEnum {

    /**输入框**/
    INPUT("input"),
    /**下拉框**/
    SELECT("select"),
    /**文件**/
    FILE("file"),
    /**图片**/
    IMAGE("image");

    private final String value;

    FormTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact match on the code, so "Input" with a capital letter, or null, returns null rather than
     * INPUT.
     */
    public static FormTypeEnum toType(String value) {
        return Stream.of(FormTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
