/*
 * Lists query conditions. The comparison constants carry their SQL operator as the code, while the
 * like, list and range kinds carry word codes; toType converts a code and is tests it.
 */
package com.af.v4.system.restful.enums.queryparams;

import java.util.stream.Stream;

/**
 * 查询类型，比较类的值即SQL中的运算符
 */
public enum QueryTypeEnum {

    /**等于**/
    EQUALS("="),
    /**不等于**/
    NO_EQUALS("!="),
    /**小于**/
    LESS_THAN("<"),
    /**小于等于**/
    LESS_THAN_EQUALS("<="),
    /**大于**/
    GREATER_THAN(">"),
    /**大于等于**/
    GREATER_THAN_EQUALS(">="),
    /**包含**/
    INNER_LIKE("inner_like"),
    /**以此结尾**/
    LEFT_LIKE("left_like"),
    /**以此开头**/
    RIGHT_LIKE("right_like"),
    /**在列表中**/
    IN("in"),
    /**不在列表中**/
    NOT_IN("not_in"),
    /**在范围内**/
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches the code exactly, so "<=" returns LESS_THAN_EQUALS and "like" returns null.
     */
    public static QueryTypeEnum toType(String value) {
        return Stream.of(QueryTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * True only when toType finds a constant: "between" and "=" are true, but "==" is false.
     */
    public static boolean is(String value) {
        return QueryTypeEnum.toType(value) != null;
    }

    public String getValue() {
        return value;
    }
}
