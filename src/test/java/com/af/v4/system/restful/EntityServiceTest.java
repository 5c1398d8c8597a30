/*
 * Exercises the entity service against the hbm-mapped test tables: saves go through partialSave,
 * which accepts nested objects and arrays for related rows and returns the saved object with its
 * key; reads go through getById, findAll and findAllByIds, and removal through delete and
 * deleteAllByIds. It also covers optimistic version checks, assigned keys, a subclass spread over
 * two tables, refused input and the remote variants. Every test relies on the base class having
 * rebuilt the tables, so counts start from zero.
 */
package com.af.v4.system.restful;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.restful.service.EntityService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 实体服务：按hbm映射保存、查询、删除
 */
class EntityServiceTest extends AbstractRestfulTest {

    @Autowired
    private EntityService entityService;

    /**
     * Inserts one order with a nested ext row; the returned object carries the generated orderid,
     * and the new row is at version 1.
     */
    private JSONObject saveOrder() throws Exception {
        return entityService.partialSave("t_order", new JSONObject("{code: 'A1', amount: 12.5, ext: {note: '扩展'}}"));
    }

    @Test
    void partialSaveNestedRowsAndReadThemBack() throws Exception {
        // The ext object and the items array are saved as related rows in the same call; only the
        // order's generated key is read back.
        int orderId = entityService.partialSave("t_order",
                new JSONObject("{code: 'A1', amount: 12.5, ext: {note: '扩展'}, items: [{name: '甲'}, {name: '乙'}]}")).getInt("orderid");
        JSONObject order = entityService.getById("t_order", orderId);
        assertEquals("A1", order.getString("code"));
        // A freshly inserted versioned row starts at version 1.
        assertEquals(1, order.getInt("version"));
        assertEquals("扩展", entityService.getById("t_order_ext", orderId).getString("note"));

        // The update names the key and the current version 1 and gives only code; the stored
        // version rises to 2 afterwards.
        entityService.partialSave("t_order", new JSONObject().put("orderid", orderId).put("version", 1).put("code", "A2"));
        order = entityService.getById("t_order", orderId);
        assertEquals("A2", order.getString("code"));
        assertEquals(2, order.getInt("version"));

        // Both items were inserted with the parent's key filled into orderid, though the input
        // items never named it.
        JSONArray items = entityService.findAll("t_item");
        assertEquals(2, items.length());
        assertEquals(orderId, items.getJSONObject(0).getInt("orderid"));
        assertEquals(orderId, items.getJSONObject(1).getInt("orderid"));
        // Item keys are generated strings of 32 characters.
        assertEquals(32, items.getJSONObject(0).getString("id").length());
        assertEquals(2L, entityService.getCount("t_item"));

        String firstId = items.getJSONObject(0).getString("id");
        String secondId = items.getJSONObject(1).getString("id");
        assertEquals(1, entityService.findAllByIds("name", "t_item", new JSONArray().put(firstId)).length());
        // delete and deleteAllByIds answer the number of rows removed, 1 each here, which leaves
        // the item count at 0.
        assertEquals(1, entityService.delete("t_item", firstId));
        assertEquals(1, entityService.deleteAllByIds("t_item", new JSONArray().put(secondId)));
        assertEquals(0L, entityService.getCount("t_item"));
    }

    @Test
    void manyToOneParentIsSavedWithChild() throws Exception {
        int orderId = saveOrder().getInt("orderid");
        // A many-to-one value given as an object holds the parent's key and version, so saving the
        // item also updates that parent.
        JSONObject item = new JSONObject().put("name", "丙")
                .put("orderid", new JSONObject().put("orderid", orderId).put("version", 1).put("remark", "由明细更新"));
        String itemId = entityService.partialSave("t_item", item).getString("id");
        // getById answers the many-to-one column as the parent's plain key, not as a nested
        // object.
        assertEquals(orderId, entityService.getById("t_item", itemId).getInt("orderid"));
        assertEquals("由明细更新", entityService.getById("t_order", orderId).getString("remark"));

        // 还没有id的新父行：明细照常插入，父行随后保存
        String newItemId = entityService.partialSave("t_item",
                new JSONObject().put("name", "丁").put("orderid", new JSONObject().put("code", "新单"))).getString("id");
        assertEquals("丁", entityService.getById("t_item", newItemId).getString("name"));
        // Two orders now exist: the one saved first and the new parent saved through the item.
        assertEquals(2L, entityService.getCount("t_order"));
    }

    @Test
    void columnNamesThatDifferFromPropertyNames() throws Exception {
        // Customer C1 is saved first so that the member's customer value has a row to refer to.
        entityService.partialSave("t_customer", new JSONObject().put("code", "C1").put("name", "客户"));
        JSONObject card = new JSONObject().put("note", "会员卡");
        // Input uses property names (memberId, customer, card), while getById below answers with
        // column names such as member_ver and customer_code.
        entityService.partialSave("t_member",
                new JSONObject().put("memberId", "M1").put("name", "甲").put("customer", "C1").put("card", card));
        // partialSave writes the shared key M1 back into the passed card object, so the caller's
        // JSON is changed by the save.
        assertEquals("M1", card.getString("id"));
        assertEquals("会员卡", entityService.getById("t_member_card", "M1").getString("note"));
        JSONObject member = entityService.getById("t_member", "M1");
        // The version property ver is stored in the column member_ver and starts at 1.
        assertEquals(1, member.getInt("member_ver"));
        assertEquals("C1", member.getString("customer_code"));

        // Updating with ver 1 matches the stored version and raises it to 2.
        entityService.partialSave("t_member", new JSONObject().put("memberId", "M1").put("ver", 1).put("name", "乙"));
        member = entityService.getById("t_member", "M1");
        assertEquals("乙", member.getString("name"));
        assertEquals(2, member.getInt("member_ver"));

        // A many-to-one given as an object with only code C1 stores that code as the reference.
        entityService.partialSave("t_member", new JSONObject().put("memberId", "M2").put("name", "丙")
                .put("customer", new JSONObject().put("code", "C1")));
        assertEquals("C1", entityService.getById("t_member", "M2").getString("customer_code"));
        // The two-argument findAllByIds takes the entity name and the id list.
        assertEquals(2, entityService.findAllByIds("t_member", new JSONArray().put("M1").put("M2")).length());
        assertEquals(1, entityService.delete("t_member", "M1"));
        assertEquals(1, entityService.deleteAllByIds("t_member", new JSONArray().put("M2")));
        assertEquals(0L, entityService.getCount("t_member"));
    }

    @Test
    void subclassRowIsSavedInBothTables() throws Exception {
        // Saving the subclass entity writes name into t_person and salary into t_worker under one
        // shared id.
        JSONObject worker = new JSONObject().put("name", "工人").put("kind", "worker").put("salary", 100);
        int id = entityService.partialSave("t_worker", worker).getInt("id");
        assertEquals("工人", entityService.getById("t_person", id).getString("name"));
        assertEquals(100, entityService.getById("t_worker", id).getInt("salary"));

        // 只改父表的属性时子表不更新
        entityService.partialSave("t_worker", new JSONObject().put("id", id).put("name", "新名").put("kind", "worker"));
        assertEquals("新名", entityService.getById("t_person", id).getString("name"));
        // Salary stays 100 because the update carried no t_worker property.
        assertEquals(100, entityService.getById("t_worker", id).getInt("salary"));
    }

    @Test
    void assignedIdInsertsWhenAbsentAndUpdatesWhenPresent() throws Exception {
        // With an assigned key, the first save of C1 inserts and the second updates the same row,
        // so the count stays 1.
        entityService.partialSave("t_customer", new JSONObject().put("code", "C1").put("name", "旧名"));
        assertEquals("旧名", entityService.getById("t_customer", "C1").getString("name"));
        entityService.partialSave("t_customer", new JSONObject().put("code", "C1").put("name", "新名"));
        assertEquals("新名", entityService.getById("t_customer", "C1").getString("name"));
        assertEquals(1L, entityService.getCount("t_customer"));
        // getById answers null, not an exception, for a key with no row.
        assertNull(entityService.getById("t_customer", "C2"));
    }

    @Test
    void staleVersionIsRefused() throws Exception {
        int orderId = saveOrder().getInt("orderid");
        // Version 0 is older than the stored version 1 of the fresh order.
        JSONObject stale = new JSONObject().put("orderid", orderId).put("version", 0).put("code", "过期");
        ServiceException e = assertThrows(ServiceException.class, () -> entityService.partialSave("t_order", stale));
        // Only the start of the message is fixed.
        assertTrue(e.getMessage().startsWith("修改数据失败"));
        // The refused update leaves the stored code unchanged.
        assertEquals("A1", entityService.getById("t_order", orderId).getString("code"));
    }

    @Test
    void textForNumericColumnIsRefused() {
        // The message quotes the offending value, and the count of 0 below shows no order row was
        // kept.
        ServiceException e = assertThrows(ServiceException.class,
                () -> entityService.partialSave("t_order", new JSONObject().put("code", "A1").put("amount", "version")));
        assertEquals("数值列的值不是数字：version", e.getMessage());
        assertEquals(0L, entityService.getCount("t_order"));
    }

    @Test
    void unknownEntityIsRefused() {
        ServiceException e = assertThrows(ServiceException.class,
                () -> entityService.partialSave("t_nothing", new JSONObject()));
        assertEquals("实体[t_nothing]不存在，请检查相关hibernate文件", e.getMessage());
    }

    @Test
    void remoteCallsAreAnsweredByThisApplication() {
        // The service name af-system is answered by this running application, so remote calls
        // reach the same tables.
        entityService.remotePartialSave("af-system", "t_customer", new JSONObject().put("code", "C1").put("name", "远程"));
        JSONObject result = entityService.remoteGetById("af-system", "t_customer", "C1");
        // Remote results come wrapped as code and data; counts arrive as data.count and deletions
        // as data.rows.
        assertEquals(200, result.getInt("code"));
        assertEquals("远程", result.getJSONObject("data").getString("name"));
        assertEquals(1, entityService.remoteGetCount("af-system", "t_customer").getJSONObject("data").getInt("count"));
        assertEquals(1, entityService.remoteFindAll("af-system", "t_customer").getJSONArray("data").length());
        assertEquals(1, entityService.remoteFindAllByIds("af-system", "t_customer", new JSONArray().put("C1")).getJSONArray("data").length());
        assertEquals(1, entityService.remoteDeleteAllByIds("af-system", "t_customer", new JSONArray().put("C1")).getJSONObject("data").getInt("rows"));
    }
}
