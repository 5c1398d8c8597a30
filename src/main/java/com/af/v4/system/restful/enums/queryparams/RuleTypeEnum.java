/*
 * Holds the form validation rule kinds, which here are only the string rule, and converts a code
 * to its constant.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 表单校验类型
 */
public enum RuleTypeEnum {

    /**字符串**/
    STRING("string");

    private final String value;

    RuleTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Only "string" matches; anything else, null included, gives null.
     */
    public static RuleTypeEnum toType(String value) {
        return Stream.of(RuleTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
