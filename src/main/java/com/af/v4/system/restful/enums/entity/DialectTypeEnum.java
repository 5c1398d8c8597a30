/*
 * Works out the database kind from a JDBC driver class name by substring match, and returns
 * DIALECT_NOT_SUPPORTED when none of the three known kinds appears.
 */
package com.af.v4.system.restful.enums.entity;

import java.util.stream.Stream;

/**
 * 数据库方言类型
 */
public enum DialectTypeEnum {

    /**MySQL**/
    DIALECT_MYSQL("MySQL"),
    /**SqlServer**/
    DIALECT_SQLSERVER("SqlServer"),
    /**Oracle**/
    DIALECT_ORACLE("Oracle"),
    /**不支持的数据库**/
    DIALECT_NOT_SUPPORTED("not_supported");

    private final String value;

    DialectTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 按JDBC驱动类名取数据库类型
     */
    public static DialectTypeEnum toType(String driverClassName) {
        // Both sides are lower-cased, so "oracle.jdbc.OracleDriver" contains "oracle" and gives
        // DIALECT_ORACLE. The argument must not be null, and DIALECT_NOT_SUPPORTED is never a
        // match candidate.
        String name = driverClassName.toLowerCase();
        return Stream.of(DialectTypeEnum.DIALECT_MYSQL, DialectTypeEnum.DIALECT_SQLSERVER, DialectTypeEnum.DIALECT_ORACLE)
                .filter(p -> name.contains(p.value.toLowerCase()))
                .findAny()
                .orElse(DIALECT_NOT_SUPPORTED);
    }

    public String getValue() {
        return value;
    }
}
