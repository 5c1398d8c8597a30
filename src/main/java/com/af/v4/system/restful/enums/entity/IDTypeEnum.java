/*
 * Lists how an entity's primary key is produced (UUID, sequence, auto-increment, assigned or
 * foreign key), each with a string code.
 */
package com.af.v4.system.restful.enums.entity;

import java.util.stream.Stream;

/**
 * 实体主键的生成方式
 */
public enum IDTypeEnum {

    /**UUID**/
    ID_GUID("id_guid"),
    /**序列**/
    ID_SEQ("id_seq"),
    /**自增**/
    ID_AUTO("id_auto"),
    /**指定**/
    ID_ASSIGNED("id_assigned"),
    /**外键**/
    ID_FOREIGNER("id_foreigner");

    private final String value;

    IDTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on the code, so "id_seq" gives ID_SEQ; unknown input or null
     * gives null.
     */
    public static IDTypeEnum toType(String value) {
        return Stream.of(IDTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return value;
    }
}
