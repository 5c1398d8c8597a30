/*
 * Maps the codes that say whether a form item takes part in adding and editing, in neither, or
 * only in silent adding.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 表单项的新增/修改场景
 */
public enum AddOrEditTypeEnum {

    /**新增和修改**/
    ALL("all"),
    /**不参与新增修改**/
    NO("no"),
    /**静默新增**/
    SILENCE_ADD("silence_add");

    private final String value;

    AddOrEditTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive lookup: "silence_add" yields SILENCE_ADD, while an unknown code or
     * null yields null.
     */
    public static AddOrEditTypeEnum toType(String value) {
        return Stream.of(AddOrEditTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
