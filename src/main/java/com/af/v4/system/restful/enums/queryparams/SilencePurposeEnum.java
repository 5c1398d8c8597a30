/*
 * Holds the purposes a field can have during silent adding, here only the customize purpose, and
 * maps its code to the constant.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 静默新增场景的字段用途
 */
public enum SilencePurposeEnum {

    /**自定义**/
    CUSTOMIZE("customize");

    private final String value;

    SilencePurposeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns CUSTOMIZE for "customize" and null for every other value, null included.
     */
    public static SilencePurposeEnum toType(String value) {
        return Stream.of(SilencePurposeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
