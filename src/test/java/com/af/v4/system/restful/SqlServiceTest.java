/*
 * Runs named SQL templates with JSON parameters for queries, updates, paging and totals, and runs
 * ready SQL under a name; it also checks the one-query standard transformer and the refusals for
 * unknown or missing SQL.
 */
package com.af.v4.system.restful;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.restful.service.SqlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 命名SQL：sql.xml中登记的SQL模板
 */
class SqlServiceTest extends AbstractRestfulTest {

    @Autowired
    private SqlService sqlService;

    private JSONObject minAge(int age) {
        return new JSONObject().put("minAge", age);
    }

    @Test
    void namedSqlQueriesAndUpdates() {
        // getSQL only renders the template, filling minAge 40 into the where clause.
        assertEquals("select u.id, u.name, u.age from t_user u where u.age >= 40 order by u.id",
                sqlService.getSQL("userList", minAge(40)));
        JSONArray rows = sqlService.query("userList", minAge(40));
        assertEquals("李四", rows.getJSONObject(0).getString("name"));
        assertEquals(2, rows.length());

        // update answers the affected row count; user 2 drops to age 20 and leaves the 40-plus
        // list.
        assertEquals(1, sqlService.update("updateUser", new JSONObject().put("age", 20).put("id", 2)));
        assertEquals(1, sqlService.query("userList", minAge(40)).length());
        // updateSQL and querySQL take a name followed by ready SQL.
        assertEquals(1, sqlService.updateSQL("updateUser", "update t_user set age = 70 where id = 1"));
        assertEquals(70, sqlService.querySQL("raw", "select age from t_user where id = 1").getJSONObject(0).getInt("age"));
    }

    @Test
    void pagesCountFromOneAndNonPositiveSizeMeansAll() {
        // Pages count from 1: page 2 of size 2 over three rows holds only the third, 王五.
        JSONArray page = sqlService.query("userList", minAge(0), 2, 2);
        assertEquals(1, page.length());
        assertEquals("王五", page.getJSONObject(0).getString("name"));
        // A single number is the page size; 0 returns all three rows.
        assertEquals(2, sqlService.query("userList", minAge(0), 2).length());
        assertEquals(3, sqlService.query("userList", minAge(0), 0).length());
    }

    @Test
    void queryTotalCountsAndSums() {
        // A sums array totals each named column under its own key next to the row count n: the two
        // users aged 40 or more sum to 90.
        JSONObject total = sqlService.queryTotal("userList", minAge(40).put("sums", new JSONArray().put("age")));
        assertEquals(2, total.getInt("n"));
        assertEquals(90, total.getInt("age"));

        // A sums object maps an answer key to a column.
        total = sqlService.queryTotal("userNoOrder", minAge(0).put("sums", new JSONObject().put("total", "age")));
        assertEquals(3, total.getInt("n"));
        assertEquals(120, total.getInt("total"));
        // Sum targets must be plain column names.
        ServiceException e = assertThrows(ServiceException.class,
                () -> sqlService.queryTotal("userNoOrder", minAge(0).put("sums", new JSONObject().put("total", "age + 1"))));
        assertEquals("合计列不是列名：age + 1", e.getMessage());

        // 开窗函数中的order by不被截掉
        assertEquals(3, sqlService.queryTotal("userRank", minAge(0)).getInt("n"));
    }

    @Test
    void standardTransformerLeavesNullColumnsOutForOneQuery() {
        JSONObject name = new JSONObject().put("name", "张三");
        // By default a null column is kept as a key holding JSON null.
        assertTrue(sqlService.query("userByName", name).getJSONObject(0).isNull("nothing"));
        assertTrue(sqlService.query("userByName", name).getJSONObject(0).has("nothing"));
        // The switch holds only for this thread's next query, which leaves the null column out;
        // the query after it has the column again.
        sqlService.useStandardTransformer();
        JSONObject row = sqlService.query("userByName", name).getJSONObject(0);
        assertFalse(row.has("nothing"));
        assertEquals("张三", row.getString("name"));
        assertTrue(sqlService.query("userByName", name).getJSONObject(0).has("nothing"));
    }

    @Test
    void unregisteredOrMissingSqlIsRefused() {
        ServiceException unregistered = assertThrows(ServiceException.class, () -> sqlService.query("nothere", minAge(0)));
        assertEquals("sql语句未注册！nothere", unregistered.getMessage());
        ServiceException missing = assertThrows(ServiceException.class, () -> sqlService.query("missingSql", minAge(0)));
        // A registered name whose file is missing answers the file path followed by .文件无配置.
        assertEquals("testmod/sql/missing.sql.文件无配置", missing.getMessage());
    }
}
