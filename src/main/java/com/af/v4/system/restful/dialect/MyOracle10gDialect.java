/*
 * Hibernate dialect for Oracle that maps national-character JDBC types to Hibernate types and
 * lists sequences from the current user's sequence view.
 */
package com.af.v4.system.restful.dialect;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.type.StandardBasicTypes;

public class MyOracle10gDialect extends Oracle10gDialect {

    public MyOracle10gDialect() {
        super();
        registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        // With a capacity given, the mapping covers columns up to that length: NCHAR(1) reads as a
        // character and NCHAR up to 255 reads as a string, while the uncapped line above covers
        // longer columns.
        registerHibernateType(Types.NCHAR, 1L, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 255L, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
    }

    /**
     * 查询序列SQL
     */
    @Override
    public String getQuerySequencesString() {
        return "select * from user_sequences";
    }
}
