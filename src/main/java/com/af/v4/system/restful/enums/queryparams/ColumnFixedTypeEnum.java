/*
 * Maps the two codes for pinning a table column to the left or right side onto constants.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 表格列固定类型
 */
public enum ColumnFixedTypeEnum {

    /**固定在左侧**/
    LEFT("left"),
    /**固定在右侧**/
    RIGHT("right");

    private final String value;

    ColumnFixedTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive, so only "left" and "right" match; "LEFT", any other code and null all return
     * null.
     */
    public static ColumnFixedTypeEnum toType(String value) {
        return Stream.of(ColumnFixedTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
