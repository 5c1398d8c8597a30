/*
 * Checks that both custom dialects still extend their Hibernate base dialects and map the national
 * character JDBC types to Hibernate type names; the Oracle dialect is also checked for its
 * sequence query.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.dialect.MyOracle10gDialect;
import com.af.v4.system.restful.dialect.MySqlServerDialect;

import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * 两个方言识别N类型
 */
class DialectTest {

    private void assertNTypes(Dialect dialect) {
        // For NCHAR the length decides: length 1 maps to character, length 100 to string.
        assertEquals("character", dialect.getHibernateTypeName(Types.NCHAR, 1, 0, 0));
        assertEquals("string", dialect.getHibernateTypeName(Types.NCHAR, 100, 0, 0));
        assertEquals("string", dialect.getHibernateTypeName(Types.NVARCHAR));
        assertEquals("text", dialect.getHibernateTypeName(Types.LONGNVARCHAR));
        assertEquals("clob", dialect.getHibernateTypeName(Types.NCLOB));
    }

    @Test
    void oracleDialect() {
        MyOracle10gDialect dialect = new MyOracle10gDialect();
        assertInstanceOf(Oracle10gDialect.class, dialect);
        // Sequences are listed from user_sequences, so only those owned by the connected user are
        // seen.
        assertEquals("select * from user_sequences", dialect.getQuerySequencesString());
        assertNTypes(dialect);
    }

    @Test
    void sqlServerDialect() {
        MySqlServerDialect dialect = new MySqlServerDialect();
        assertInstanceOf(SQLServerDialect.class, dialect);
        assertNTypes(dialect);
    }
}
