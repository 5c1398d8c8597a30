/*
 * Lists the table column slot kinds (date-time, ellipsis, badge, action) and converts their codes
 * to constants.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 表格列插槽类型
 */
public enum SlotTypeEnum {

    /**日期时间**/
    DATE_TIME("date_time"),
    /**超长省略（默认插槽）**/
    ELLIPSIS("ellipsis"),
    /**徽标**/
    BADGE("badge"),
    /**操作**/
    ACTION("action");

    private final String value;

    SlotTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact match, so an unknown code such as "tag", or null, returns null rather than ELLIPSIS;
     * the caller must pick any default slot.
     */
    public static SlotTypeEnum toType(String value) {
        return Stream.of(SlotTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
