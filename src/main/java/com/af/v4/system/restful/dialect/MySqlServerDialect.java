/*
 * Extends the SQL Server dialect with Hibernate types for the national character JDBC types, so
 * native query columns of those types map to strings, characters, text and clobs.
 */
package com.af.v4.system.restful.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * 默认方言：SQL Server，并识别N类型
 */
public class MySqlServerDialect extends SQLServerDialect {

    public MySqlServerDialect() {
        super();
        // Length-specific entries pick the smallest registered length that fits. An NCHAR(1)
        // column becomes a character and NCHAR(10) becomes a string, while this unsized entry
        // covers the rest.
        registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 1L, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 255L, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
    }
}
