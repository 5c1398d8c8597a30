/*
 * Compiles query configurations into table columns, form items and SQL parts, then builds query
 * and count SQL from form parameters, a sort field and a sort order. Form parameter keys are the
 * column keys with the dot replaced by an underscore, such as u_age for u.age. The tests run the
 * generated SQL against the users data to check its results, and check the messages raised for bad
 * configurations.
 */
package com.af.v4.system.restful;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.restful.service.QueryParamsService;
import com.af.v4.system.restful.service.SqlService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 查询配置：编译配置，按表单参数生成查询SQL
 */
class QueryParamsServiceTest extends AbstractRestfulTest {

    /**
     * Five columns cover the cases: u.name and u.age filter the base table, a.name and c.name need
     * joins, with c reached through a, and u.areaid is only for add and modify forms; u.id is the
     * default order.
     */
    private static final String CONFIG = """
            {
              tableName: 't_user u',
              joinArray: {a: 't_area a on a.id = u.areaid', c: 't_region c on c.id = a.cityid'},
              column: [
                {key: 'u.name', title: '姓名', queryType: 'inner_like', fixed: 'left'},
                {key: 'u.age', title: '年龄', queryType: '>=', default: 0, slot: {type: 'badge', keyMap: 'ages'}},
                {key: 'a.name', title: '片区', dataModeArray: ['queryForm', 'sqlQueryCondition'],
                 queryType: 'right_like', formType: 'select', selectKey: ['北区', '南区']},
                {key: 'c.name', title: '城市', dataModeArray: ['sqlQueryCondition']},
                {key: 'u.areaid', title: '片区编号', dataMode: 'only_add_modify', addOrEdit: 'silence_add',
                 silencePurpose: 'customize', silenceSource: 'getArea'}
              ],
              condition: {value: 'u.age > 0'},
              orderBy: 'u.id'
            }""";

    @Autowired
    private QueryParamsService queryParamsService;

    @Autowired
    private SqlService sqlService;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Compiles a configuration source into the JSON the SQL builder and the form use, including
     * columnJson and formJson.
     */
    private JSONObject compile(String source) {
        return queryParamsService.getQueryParamsInfo(source);
    }

    /**
     * Builds SQL straight from a freshly compiled CONFIG without going through Redis.
     */
    private JSONObject querySql(JSONObject params, String sortField, String sortOrder) {
        return QueryParamsService.getQuerySQL(compile(CONFIG), params, sortField, sortOrder);
    }

    @Test
    void compiledConfigStoredInRedisBuildsRunnableSql() {
        JSONObject compiled = compile(CONFIG);
        // Of the five columns, two become table columns and four become form items.
        assertEquals(2, compiled.getJSONArray("columnJson").length());
        assertEquals(4, compiled.getJSONArray("formJson").length());
        // Storing the compiled JSON under QUERY_PARAMS_PREFIX plus a name lets the service find
        // the configuration by that name.
        redisTemplate.opsForValue().set(QueryParamsService.QUERY_PARAMS_PREFIX + "users", compiled.toString());

        // u_age 40 with >= and c_name 上海 select two users; the first by u.id is 李四.
        JSONObject sql = queryParamsService.getQuerySQL("users", new JSONObject().put("u_age", "40").put("c_name", "上海"), null, null);
        JSONArray rows = sqlService.querySQL("users", sql.getString("querySql"));
        assertEquals(2, rows.length());
        assertEquals("李四", rows.getJSONObject(0).getString("u_name"));
        // countSql counts the same rows in a column named n.
        assertEquals(2, sqlService.querySQL("users", sql.getString("countSql")).getJSONObject(0).getInt("n"));

        JSONObject single = queryParamsService.getSingleStyleQuerySQL("users", new JSONObject(), null, null);
        // tableName may carry surrounding spaces, hence the trim.
        assertEquals("t_user u", single.getString("tableName").trim());
        // No column of CONFIG is a file type, so hasFile is false.
        assertFalse(queryParamsService.hasFile("users"));
    }

    @Test
    void eachQueryTypeBuildsItsCondition() {
        // Each value is quoted as a string, and each condition is appended with AND.
        Map<String, String> expected = Map.of(
                "=", "u.age = '40'",
                "!=", "u.age != '40'",
                "<", "u.age < '40'",
                "inner_like", "u.age LIKE '%40%'",
                "left_like", "u.age LIKE '%40'",
                "right_like", "u.age LIKE '40%'",
                "in", "u.age IN ('40')",
                "not_in", "u.age NOT IN ('40')"
        );
        expected.forEach((type, condition) -> {
            // Only the query type of u.age is swapped; the rest of CONFIG stays as it is.
            String source = CONFIG.replace("queryType: '>='", "queryType: '" + type + "'");
            String sql = QueryParamsService.getQuerySQL(compile(source), new JSONObject().put("u_age", "40"), null, null).getString("querySql");
            assertTrue(sql.contains("AND " + condition), type + " -> " + sql);
        });
        // NULL只对比较类查询生成IS NULL
        String like = querySql(new JSONObject().put("u_name", "NULL"), null, null).getString("querySql");
        // A like type keeps NULL as literal text inside the pattern.
        assertTrue(like.contains("AND u.name LIKE '%NULL%'"));
        String source = CONFIG.replace("queryType: '>='", "queryType: 'between'");
        // between takes a JSON array string holding the two bounds.
        String sql = QueryParamsService.getQuerySQL(compile(source), new JSONObject().put("u_age", "[30, 45]"), null, null).getString("querySql");
        assertTrue(sql.contains("AND u.age BETWEEN '30' AND '45'"));
        source = CONFIG.replace("queryType: '>='", "queryType: '='");
        sql = QueryParamsService.getQuerySQL(compile(source), new JSONObject().put("u_age", "null"), null, null).getString("querySql");
        // With =, the lower-case text null also becomes IS NULL.
        assertTrue(sql.contains("AND u.age IS NULL"));
        // IN列表的每一项都加引号，已带引号的不重复加
        source = CONFIG.replace("queryType: 'inner_like'", "queryType: 'in'");
        // The quoted and the unquoted name both match, so the IN list finds two rows.
        sql = QueryParamsService.getQuerySQL(compile(source), new JSONObject().put("u_name", "张三, '李四'"), null, null).getString("querySql");
        assertEquals(2, sqlService.querySQL("users", sql).length());
    }

    @Test
    void joinsAreAddedOnlyWhenAConditionNeedsThem() {
        // No parameter touches a joined alias, so no JOIN is added.
        JSONObject plain = querySql(new JSONObject().put("u_name", "张"), null, null);
        assertFalse(plain.getString("querySql").contains("JOIN"));
        // The default 0 of u.age shows in the select list as an IFNULL expression aliased u_age.
        assertTrue(plain.getString("querySql").contains("IFNULL(u.age,'0') u_age"));

        JSONObject joined = querySql(new JSONObject().put("c_name", "上海"), null, null);
        String query = joined.getString("querySql");
        // c joins on a.cityid, so t_area is joined before t_region, and the count SQL gets the
        // same joins.
        assertTrue(query.indexOf("LEFT JOIN t_area a") < query.indexOf("LEFT JOIN t_region c"));
        assertTrue(joined.getString("countSql").contains("LEFT JOIN t_region c"));

        // 下拉键所在的表要JOIN进来
        JSONObject selectKey = compile("""
                {tableName: 't_user u', joinArray: {a: 't_area a on a.id = u.areaid'},
                 column: [{key: 'u.areaid', title: '片区', selectKeyName: 'a.name'}], orderBy: 'u.id'}""");
        // No parameter is given, yet t_area is joined because the select key a.name needs it; the
        // first row's a_name is 北区.
        String sql = QueryParamsService.getQuerySQL(selectKey, new JSONObject(), null, null).getString("querySql");
        assertEquals("北区", sqlService.querySQL("users", sql).getJSONObject(0).getString("a_name"));
    }

    @Test
    void sortFieldAndOrder() {
        // Without a sort field the configured orderBy is used.
        assertTrue(querySql(new JSONObject(), null, null).getString("querySql").endsWith("ORDER BY u.id"));
        // The sort field uses the underscore form; descend adds DESC and ascend adds nothing.
        assertTrue(querySql(new JSONObject(), "u_age", "descend").getString("querySql").endsWith("ORDER BY u.age DESC"));
        assertTrue(querySql(new JSONObject(), "u_age", "ascend").getString("querySql").endsWith("ORDER BY u.age"));
        // The field is turned into dotted form before the check, as the message shows, and
        // anything but a column name is refused.
        ServiceException e = assertThrows(ServiceException.class, () -> querySql(new JSONObject(), "u_age desc", null));
        assertEquals("排序字段不是列名：u.age desc", e.getMessage());
    }

    @Test
    void simpleFormConfig() {
        JSONObject form = compile("""
                {group: '基本信息', describe: '说明', column: [
                  {key: 'u.name', title: '姓名', rule: {required: true}},
                  {key: 'u.kind', title: '类型', selectKey: '["甲", "乙"]'},
                  {key: 'u.area', title: '片区', selectKey: 'areas'},
                  {key: 'u.photo', title: '照片', formType: 'image', accept: ['.png'], resUploadMode: 'server',
                   fileRootPath: 'photo', stockAlias: 'res', resUploadStock: 1, acceptCount: 1}
                ]}""");
        // group is answered as groupName.
        assertEquals("基本信息", form.getString("groupName"));
        JSONArray items = form.getJSONArray("formJson");
        assertEquals("u_name", items.getJSONObject(0).getString("model"));
        // A required rule gets the type string.
        assertEquals("string", items.getJSONObject(0).getJSONObject("rule").getString("type"));
        // A selectKey holding a JSON array string becomes the keys list, while a plain name is
        // kept as keyName.
        assertEquals("乙", items.getJSONObject(1).getJSONArray("keys").getString(1));
        assertEquals("areas", items.getJSONObject(2).getString("keyName"));
        // The image column makes hasFile true for these form items.
        assertTrue(queryParamsService.hasFile(items));
    }

    @Test
    void unknownTypesAndMissingFieldsAreRefused() {
        // Each entry swaps a valid value for an invalid one; the error must name the bad value, or
        // [x] for the unknown alias in orderBy.
        Map<String, String> badConfigs = Map.of(
                "queryType: 'inner_like'", "queryType: 'nothing'",
                "dataMode: 'only_add_modify'", "dataMode: 'nothing'",
                "type: 'badge'", "type: 'nothing'",
                "fixed: 'left'", "fixed: 'nothing'",
                "formType: 'select'", "formType: 'nothing'",
                "silencePurpose: 'customize'", "silencePurpose: 'nothing'",
                "addOrEdit: 'silence_add'", "addOrEdit: 'nothing'",
                "orderBy: 'u.id'", "orderBy: 'x.id'"
        );
        badConfigs.forEach((good, bad) -> {
            ServiceException e = assertThrows(ServiceException.class, () -> compile(CONFIG.replace(good, bad)), bad);
            assertTrue(e.getMessage().contains("nothing") || e.getMessage().contains("[x]"), e.getMessage());
        });
        // A slot without a type is refused, with the column key in the message.
        ServiceException noSlotType = assertThrows(ServiceException.class, () -> compile(CONFIG.replace("type: 'badge', ", "")));
        assertEquals("列[u.age]无法适用插槽，因为没有指定插槽类型参数", noSlotType.getMessage());
        // u_id has no column in CONFIG, so no condition can be built for it.
        ServiceException noField = assertThrows(ServiceException.class, () -> querySql(new JSONObject().put("u_id", "1"), null, null));
        assertEquals("表单字段[u.id]无法生成查询条件，因为没有配置这个字段的相关信息", noField.getMessage());
        // getValue refuses a name with no stored configuration.
        ServiceException noConfig = assertThrows(ServiceException.class, () -> queryParamsService.getValue("nothing"));
        assertEquals("未找到名为[nothing]的查询配置", noConfig.getMessage());
    }
}
