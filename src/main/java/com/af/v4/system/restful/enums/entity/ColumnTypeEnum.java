/*
 * Lists the supported entity column types, each tied to a lower-case string code, and keeps
 * COL_NOT_SUPPORTED as an explicit member.
 */
package com.af.v4.system.restful.enums.entity;

import java.util.stream.Stream;

/**
 * 实体列的类型
 */
public enum ColumnTypeEnum {

    /**字符串**/
    COL_STRING("col_string"),
    /**数字**/
    COL_NUMBER("col_number"),
    /**布尔**/
    COL_BOOLEAN("col_boolean"),
    /**日期**/
    COL_DATE("col_date"),
    /**时间**/
    COL_TIME("col_time"),
    /**不支持的类型**/
    COL_NOT_SUPPORTED("col_not_supported");

    private final String value;

    ColumnTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches the code exactly and case-sensitively; an unknown code or null yields null, not
     * COL_NOT_SUPPORTED.
     */
    public static ColumnTypeEnum toType(String value) {
        return Stream.of(ColumnTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
