/*
 * Builds dynamic list pages from a JSON column configuration, then turns request parameters into
 * finished query and count SQL. getQueryParamsInfo walks each column once. Per column, a DataMode
 * decides whether it adds a SELECT item, a filter entry in selectColumn, a table column or a form
 * item, and putJoinCondition records each needed JOIN in the ordered canJoinTableNameObject array.
 * getValue(String) reads such a result back from Redis under QP_ plus a name. getQuerySQL then
 * lets the static getValue append one AND clause per non-empty parameter, registering more joins,
 * and appends the JOIN lines, WHERE and ORDER BY. getSingleStyleQuerySQL cuts the finished SQL
 * back into its SELECT, FROM and WHERE parts.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.restful.enums.queryparams.AddOrEditTypeEnum;
import com.af.v4.system.restful.enums.queryparams.ColumnFixedTypeEnum;
import com.af.v4.system.restful.enums.queryparams.DataModeEnum;
import com.af.v4.system.restful.enums.queryparams.FormTypeEnum;
import com.af.v4.system.restful.enums.queryparams.QueryTypeEnum;
import com.af.v4.system.restful.enums.queryparams.RuleTypeEnum;
import com.af.v4.system.restful.enums.queryparams.SilencePurposeEnum;
import com.af.v4.system.restful.enums.queryparams.SlotTypeEnum;
import com.af.v4.system.restful.mapper.SqlMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The record components are the injected collaborators: sqlMapper is only asked for the database
 * dialect when a column has a default value, and redisService is only read, by getValue(String).
 */
@Component
public record QueryParamsService(SqlMapper sqlMapper, RedisService redisService) {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParamsService.class);

//========================================================【属性】==========================================================

    public static final String QUERY_PARAMS_PREFIX = "QP_";

    /* 列名（可带表别名），拼入SQL的排序字段、合计列只能是列名 */
    static final Pattern COLUMN_NAME = Pattern.compile("[\\p{L}\\p{N}_.]+");

//==========================================================【方法】==========================================================

    /**
     * 用以组织简单的表单信息
     */
    public static JSONObject getSimpleFormInfo(JSONObject realQueryParamsMap) {
        // Simple mode, chosen by getQueryParamsInfo when the config has a "group" key: every
        // column becomes a form item and no SQL, table or join data is built. With org.json,
        // getString and getJSONArray throw when a key is absent, so "describe", "column" and each
        // column's "key" and "title" are required.
        String groupName = realQueryParamsMap.getString("group");
        String describe = realQueryParamsMap.getString("describe");
        JSONArray queryColumnArray = realQueryParamsMap.getJSONArray("column");
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());
        for (Object columnItem : queryColumnArray) {
            JSONObject column = (JSONObject) columnItem;
            String key = column.getString("key");
            /* 表单事项类型 */
            FormTypeEnum formTypeEnum;
            // Same rule as buildFormType: a missing formType means INPUT, and an unknown one stops
            // the whole config with a ServiceException.
            if (!column.has("formType")) {
                formTypeEnum = FormTypeEnum.INPUT;
            } else {
                String formType = column.getString("formType");
                formTypeEnum = FormTypeEnum.toType(formType);
                if (formTypeEnum == null) {
                    throw new ServiceException(
                            "列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType
                    );
                }
            }
            JSONObject item = new JSONObject();
            // Dots become underscores, so key "ap.name" gives model "ap_name", the same name
            // getQueryParamsInfo gives the SELECT alias of an aliased column.
            item.put("model", key.replace('.', '_'));
            item.put("type", formTypeEnum.getValue());
            item.put("name", column.getString("title"));
            // Adds entries only for FILE and IMAGE columns; for those, accept, resUploadMode,
            // fileRootPath, stockAlias, resUploadStock and acceptCount must be present or org.json
            // throws.
            buildFileRes(column, formTypeEnum, item);
            if (column.has("selectKey")) {
                /* 形如数组的selectKey作为下拉选项，否则作为字典键名 */
                String selectKey = String.valueOf(column.get("selectKey"));
                if (selectKey.startsWith("[") && selectKey.endsWith("]")) {
                    item.put("keys", new JSONArray(selectKey));
                } else {
                    item.put("keyName", selectKey);
                }
            }
            buildRuleAndPlaceholder(column, key, item);
            /* 默认具有增改查功能 */
            item.put("addOrEdit", AddOrEditTypeEnum.ALL.getValue());
            item.put("isOnlyAddOrEdit", true);
            formItemArray.put(item);
        }
        // The result has only formJson, groupName and describe; getQueryParamsInfo returns it as
        // is, so simple configs carry no SQL templates.
        JSONObject columnResult = new JSONObject();
        columnResult.put("formJson", formItemArray);
        columnResult.put("groupName", groupName);
        columnResult.put("describe", describe);
        return columnResult;
    }

    /**
     * Checks an optional "rule" object and copies it and an optional placeholder onto the form
     * item. A rule without "type" gets the STRING value written into the column's own rule object
     * before it is placed on the item; a type unknown to RuleTypeEnum throws.
     */
    private static void buildRuleAndPlaceholder(JSONObject column, String key, JSONObject item) {
        if (column.has("rule")) {
            JSONObject ruleObject = column.getJSONObject("rule");
            if (ruleObject.has("type")) {
                String ruleType = ruleObject.getString("type");
                RuleTypeEnum ruleTypeEnum = RuleTypeEnum.toType(ruleType);
                if (ruleTypeEnum == null) {
                    throw new ServiceException(
                            "列[" + key + "]无法生成表单项，因为这个表单校验类型不存在：" + ruleType
                    );
                }
            } else {
                ruleObject.put("type", RuleTypeEnum.STRING.getValue());
            }
            item.put("rule", ruleObject);
        }
        if (column.has("placeholder")) {
            item.put("placeholder", column.getString("placeholder"));
        }
    }

    /* 组织文件/图片下载/上传信息 */
    private static void buildFileRes(JSONObject column, FormTypeEnum formTypeEnum, JSONObject item) {
        // Only file and image items carry upload settings. pathKey and useType are optional;
        // putting null into an org.json JSONObject removes the key, so absent settings simply do
        // not appear on the item.
        if (formTypeEnum == FormTypeEnum.FILE || formTypeEnum == FormTypeEnum.IMAGE) {
            item.put("accept", column.getJSONArray("accept"));
            /* 上传模式 */
            item.put("resUploadMode", column.getString("resUploadMode"));
            /* 静态文件相对根路径 */
            item.put("fileRootPath", column.getString("fileRootPath"));
            /* 静态文件别名 */
            item.put("stockAlias", column.getString("stockAlias"));
            /* 静态资源服务器编号 */
            item.put("resUploadStock", column.getInt("resUploadStock"));
            /* 存储上传的文件路径时用的字段键 */
            item.put("pathKey", column.has("pathKey") ? column.getString("pathKey") : null);
            /* 配合pathKey配置使用 */
            item.put("useType", column.has("useType") ? column.getString("useType") : null);
            item.put("acceptCount", column.getInt("acceptCount"));
        }
    }

    /* 构造表单类型（默认是输入框） */
    private static FormTypeEnum buildFormType(JSONObject column, String key) {
        // Shared by the full mode form branch: no formType means INPUT; a formType that
        // RuleTypeEnum-style lookup FormTypeEnum.toType cannot map throws with the column key in
        // the message.
        FormTypeEnum formTypeEnum;
        if (!column.has("formType")) {
            formTypeEnum = FormTypeEnum.INPUT;
        } else {
            String formType = column.getString("formType");
            formTypeEnum = FormTypeEnum.toType(formType);
            if (formTypeEnum == null) {
                throw new ServiceException(
                        "列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType
                );
            }
        }
        return formTypeEnum;
    }

    /**
     * 负责组织查询表达式中的各个JOIN项
     *
     * @param joinTableAlias          准备JOIN的表别名
     * @param tableAliasName          主表别名
     * @param joinTableNameObject     所有的JOIN表达式的配置集合<br>
     *                                <ul>
     *                                <li>{@code String key} -> 准备JOIN表的别名
     *                                <li>{@code String value} -> 准备JOIN的SQL表达式
     *                                </ul>
     * @param canJoinTableNameObject  即将被拼接到最终SQL中的JOIN项集合
     * @param useJoinByCount          生成Count表达式的开关。<br>
     *                                {@code true} -> 该JOIN项同时拼接到Count表达式中。<br>
     *                                {@code false} -> 该JOIN项只拼接到查询表达式中。
     */
    public static void putJoinCondition(
            String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject,
            JSONArray canJoinTableNameObject, Boolean useJoinByCount
    ) {
        /* 判断一下，如果要JOIN的表就是主表，那就根本不需要JOIN */
        if (joinTableAlias.equals(tableAliasName)) {
            // A column or filter on the main table needs no JOIN, so the call is a no-op;
            // unaliased keys reach here with the main alias.
            return;
        }
        // Every other alias must have an entry in the config's joinArray, otherwise a
        // ServiceException names the alias.
        if (joinTableNameObject.has(joinTableAlias)) {
            /* 判断此前是否已有表JOIN这个表 */
            boolean isContains = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias) != null;
            if (!isContains) {
                // The configured text is the part after LEFT JOIN, e.g. "afc_employee ae on
                // ae.ucode = ap.ucode"; it is lowercased so the " on " search in
                // getShouldJoinTableAlias also finds an upper-case ON, and the lowercased text is
                // what ends up in the SQL.
                String joinCondition = joinTableNameObject.getString(joinTableAlias).toLowerCase();
                /* JOIN表可能依赖另一张非主表，先找到真正应该先JOIN的表的别名 */
                String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                /* 预先JOIN被依赖的表 */
                if (shouldJoinTableAlias != null) {
                    // The table this one depends on is added first, so its JOIN line comes
                    // earlier. Example with main alias ap and joinArray {ae: "... ae on ae.ucode =
                    // ap.ucode", ad: "... ad on ad.id = ae.deptid"}: asking for ad finds ae, the
                    // recursive call adds ae (its condition touches ap, so it stops there), then
                    // ad is added, giving the order ae, ad.
                    putJoinCondition(
                            shouldJoinTableAlias, tableAliasName, joinTableNameObject,
                            canJoinTableNameObject, useJoinByCount
                    );
                }
                JSONObject params = new JSONObject();
                params.put("alias", joinTableAlias);
                params.put("useJoinByCount", useJoinByCount);
                // The stored entry holds the alias, the count flag and the full JOIN line; its
                // position in the array is the order in which getQuerySQL emits it.
                params.put("value", "LEFT JOIN " + joinCondition);
                canJoinTableNameObject.put(params);
            } else {
                /* 已经添加过该JOIN表达式时，更新它的Count开关 */
                JSONObject params = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias);
                assert params != null;
                params.put("useJoinByCount", useJoinByCount);
                if (useJoinByCount) {
                    // When a join must also go into the count SQL, any table it depends on must go
                    // there too, otherwise the count query would name an alias it never joined.
                    String joinCondition = params.getString("value").toLowerCase();
                    String shouldJoinTableAlias =
                            getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                    /* 被依赖的JOIN表也需要进入Count表达式 */
                    if (shouldJoinTableAlias != null) {
                        // The dependency is already in the array, because the first addition of
                        // this entry joined it beforehand; the recursive call then sets its flag
                        // and walks further down the chain.
                        params = getCanJoinTableItem(canJoinTableNameObject, shouldJoinTableAlias);
                        assert params != null;
                        params.put("useJoinByCount", true);
                        putJoinCondition(
                                shouldJoinTableAlias, tableAliasName, joinTableNameObject,
                                canJoinTableNameObject, true
                        );
                    }
                }
            }
        } else {
            throw new ServiceException(
                    "在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息"
            );
        }
    }

    /**
     * Linear search by alias that returns the first matching entry or null; every entry must carry
     * an "alias" string.
     */
    public static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameObject, String alias) {
        for (Object itemObject : canJoinTableNameObject) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 找到JOIN表所依赖的、应该先JOIN进来的表的别名。<br>
     * JOIN条件的任一端为主表时返回{@code null}
     */
    private static String getShouldJoinTableAlias(
            String joinTableAlias, String tableAliasName, String joinCondition
    ) {
        /* 截取ON之后的部分，假设是"left join afc_employee ae on ae.ucode = ap.ucode"，那么截取后的结果就是"ae.ucode = ap.ucode" */
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        /* A的别名 */
        String canJoinTableAliasA = onCondition.substring(0, onCondition.indexOf("."));
        /* B的别名 */
        String canJoinTableAliasB = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();
        /* 任一端是主表时，无需再JOIN其他表 */
        if (canJoinTableAliasA.equals(tableAliasName) || canJoinTableAliasB.equals(tableAliasName)) {
            // A is the text between " on " and the first dot; B is the text between the last "="
            // and the last dot, trimmed. For "ae.ucode = ap.ucode" that gives A "ae" and B "ap",
            // and since B is the main alias no further table is needed.
            return null;
        }
        /* 取两端中不是当前JOIN表的另一端 */
        String shouldJoinTableAlias;
        // The dependency is whichever side is not the table being joined; for "ad.id = ae.deptid"
        // while joining ad, that is ae. When neither side matches the joined alias, A is returned.
        if (canJoinTableAliasA.equals(joinTableAlias)) {
            shouldJoinTableAlias = canJoinTableAliasB;
        } else {
            shouldJoinTableAlias = canJoinTableAliasA;
        }
        return shouldJoinTableAlias;
    }

    /**
     * 获取完整的查询SQL
     *
     * @param queryParamsMap 通过解析JSON规则获得的动态表单相关信息
     * @param params         SQL查询参数
     * @return {JSONObject} {querySql: 查询SQL, countSql: 计数SQL}
     */
    public static JSONObject getQuerySQL(
            JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder
    ) {
        // The map is a result of getQueryParamsInfo: querySql and countSql hold only SELECT and
        // FROM, and the joins live in canJoinTableNameObject.
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        // This is the array held inside queryParamsMap, and getValue below adds entries to it
        // while building the WHERE text.
        JSONArray canJoinTableNameObject = queryParamsMap.getJSONArray("canJoinTableNameObject");
        /* 有排序字段时按排序字段排序，否则使用配置中的orderBy */
        String orderBy;
        // A sort field without a dot gets its first underscore turned into a dot, as the client
        // sends SELECT aliases: "ap_name" becomes "ap.name", and "ap_user_name" becomes
        // "ap.user_name".
        if (sortField != null) {
            if (sortField.indexOf('.') == -1) {
                sortField = sortField.replaceFirst("_", ".");
            }
            /* 排序字段只能是列名 */
            if (!COLUMN_NAME.matcher(sortField).matches()) {
                // Only letters, digits, underscores and dots pass COLUMN_NAME, so the value
                // spliced into ORDER BY can only be a plain or alias-qualified column name.
                throw new ServiceException("排序字段不是列名：" + sortField);
            }
            /* descend -> DESC */
            if ("descend".equals(sortOrder)) {
                orderBy = sortField + " DESC";
            } else {
                orderBy = sortField;
            }
        } else {
            // Without a sort field the configured orderBy text is used as is; its join was already
            // registered by getQueryParamsInfo.
            orderBy = queryParamsMap.getString("orderBy");
        }
        // The base condition is the configured condition value, or "1=1" when none was configured,
        // so every filter can start with AND.
        String conditionStr = queryParamsMap.getString("condition");
        /*
        ========================================================================================================
        █████████████████████████████████████████████████  WHERE  █████████████████████████████████████████████████
        ========================================================================================================
        */
        String whereCondition =
                getValue(
                        queryParamsMap.getJSONObject("selectColumn"), params, tableAliasName,
                        joinTableNameObject, canJoinTableNameObject, conditionStr
                );
        /*
        ========================================================================================================
        █████████████████████████████████████████████████  JOIN  █████████████████████████████████████████████████
        ========================================================================================================
        */
        /* 把所有的JOIN条件添加进来 */
        for (Object item : canJoinTableNameObject) {
            // This loop runs after getValue on purpose, because filters may add joins; entries are
            // emitted in array order, so dependencies added first come first. Each line goes into
            // the query SQL, and into the count SQL only when its flag is true.
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
            }
        }
        /*
        ========================================================================================================
        █████████████████████████████████████████████████  Final  █████████████████████████████████████████████████
        ========================================================================================================
        */
        querySql.append("\n").append("WHERE ").append(whereCondition);
        // Both statements share the same WHERE text; only the query SQL gets an ORDER BY, since a
        // row count does not depend on ordering.
        countSql.append("\n").append("WHERE ").append(whereCondition);
        /* 按照传递过来的规则进行排序 */
        querySql.append("\n").append("ORDER BY ").append(orderBy);
        /*
        ========================================================================================================
        █████████████████████████████████████████████████  Build  █████████████████████████████████████████████████
        ========================================================================================================
        */
        JSONObject result = new JSONObject();
        // The caller gets two complete statements, e.g. "SELECT ... FROM t_user ap\n\tleft join
        // ... \nWHERE 1=1\n\tAND ...\nORDER BY ap.id".
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * 把完整的SQL分解为各个组件
     *
     * @param queryParams 包含querySql和countSql的对象
     * @return {JSONObject} {<br>
     * items: 需要返回的字段，<br>
     * tableName：需要查询的表名，<br>
     * condition：查询条件表达式，<br>
     * countItems：分页查询需要的计数字段，<br>
     * countTableName: 需要计数的表名，<br>
     * countCondition: 计数查询条件表达式，<br>
     * querySql: 完整查询SQL，<br>
     * countSql: 完整计数SQL<br>
     * }
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParams) {
        // Splits on the first upper-case SELECT, FROM and WHERE. Generated join lines are
        // lower-case "left join", so they stay in tableName after the table itself, and condition
        // keeps everything after WHERE, which for the query SQL includes the ORDER BY clause.
        String querySql = queryParams.getString("querySql");
        String countSql = queryParams.getString("countSql");
        JSONObject result = new JSONObject();
        result.put("items", querySql.substring(querySql.indexOf("SELECT") + 6, querySql.indexOf("FROM")));
        result.put("tableName", querySql.substring(querySql.indexOf("FROM") + 4, querySql.indexOf("WHERE")));
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + 5));
        result.put("countItems", countSql.substring(countSql.indexOf("SELECT") + 6, countSql.indexOf("FROM")));
        result.put("countTableName", countSql.substring(countSql.indexOf("FROM") + 4, countSql.indexOf("WHERE")));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + 5));
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /* 转义单引号，避免值破坏SQL字符串字面量 */
    private static String escapeSqlValue(String value) {
        // Doubles single quotes so a value stays inside its quoted literal: "O'Brien" becomes
        // "O''Brien".
        return value.replace("'", "''");
    }

    /* IN列表的值以逗号分隔，每项去掉两端已有的单引号后转义，再加上单引号 */
    private static String inValues(String value) {
        // Example: the input "1, 'a', b'c" gives "'1','a','b''c'". A lone quote is not stripped
        // because of the length check, and an empty input yields one empty literal "''".
        StringJoiner values = new StringJoiner(",");
        for (String item : value.split(",")) {
            item = item.trim();
            if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1);
            }
            values.add("'" + escapeSqlValue(item) + "'");
        }
        return values.toString();
    }

    /**
     * 动态参数池核心方法<br>
     * 根据查询参数生成查询条件表达式，并维护相关的JOIN项
     *
     * @param queryMap          通过解析配置信息生成的AF表单信息
     * @param params            动态参数
     * @param conditionStr      组织动态条件式的原样表达式
     * @param joinTableNameObject 表联关系集合
     * @return {String} AF框架动态生成的查询SQL的条件表达式<br>
     */
    public static String getValue(
            JSONObject queryMap, JSONObject params, String tableAliasName,
            JSONObject joinTableNameObject, JSONArray canJoinTableNameObject, String conditionStr
    ) {
        // Filters are appended to the base condition in the order the parameters JSONObject hands
        // out its keys.
        StringBuilder condition = new StringBuilder(conditionStr);
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // JSON null turns into the text "null", which the comparison types below treat as IS
            // NULL.
            String value = String.valueOf(params.get(key));
            // An empty value or the literal "全部" means no filter for that field and is skipped,
            // not rejected.
            if (value.length() == 0 || "全部".equals(value)) {
                continue;
            }
            // Same underscore-to-dot rule as the sort field: "ap_name" is looked up as "ap.name".
            // The lookup key must match the configured column key, so an unaliased configured key
            // containing an underscore cannot be reached through this rewrite.
            if (key.indexOf('.') == -1) {
                key = key.replaceFirst("_", ".");
            }
            // selectColumn holds only columns built as query conditions, plus selectKeyName
            // fields; every other non-empty parameter ends in the ServiceException of the else
            // branch.
            if (queryMap.has(key)) {
                JSONObject queryParams = queryMap.getJSONObject(key);
                String queryTypeStr = queryParams.getString("queryType");
                if (!QueryTypeEnum.is(queryTypeStr)) {
                    throw new ServiceException(
                            "表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr
                    );
                }
                // toType is only reached after the is() check, so queryType is not null in the
                // switch.
                QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
                // realKey is the configured key, e.g. "ap.name", and is what appears in the SQL;
                // the join alias is also taken from it.
                String realKey = queryParams.getString("key");
                switch (queryType) {
                    // The operator text is the enum's own value. A value equal to "NULL" in any
                    // letter case produces "IS NULL" for every type in this group, not only
                    // EQUALS.
                    case EQUALS, NO_EQUALS, LESS_THAN, LESS_THAN_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS -> {
                        String mark = queryType.getValue();
                        if ("NULL".equalsIgnoreCase(value)) {
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" IS NULL");
                        } else {
                            // Any other value is compared as a quoted string, e.g. "AND ap.state
                            // <operator> '1'".
                            condition
                                    .append("\n\tAND ").append(realKey).append(" ")
                                    .append(mark).append(" '").append(escapeSqlValue(value)).append("'");
                        }
                    }
                    // The value is wrapped in % on both sides, so "ab" matches anywhere in the
                    // column.
                    case INNER_LIKE ->
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" LIKE '%").append(escapeSqlValue(value)).append("%'");
                    // Only a leading %, so "ab" matches values ending with "ab".
                    case LEFT_LIKE ->
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" LIKE '%").append(escapeSqlValue(value)).append("'");
                    // Only a trailing %, so "ab" matches values starting with "ab".
                    case RIGHT_LIKE ->
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" LIKE '").append(escapeSqlValue(value)).append("%'");
                    // The value is a comma list, e.g. "1,2" gives "AND ap.type IN ('1','2')"; see
                    // inValues for quote handling.
                    case IN ->
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" IN (").append(inValues(value)).append(")");
                    // Same list handling as IN, with NOT IN.
                    case NOT_IN ->
                            condition
                                    .append("\n\tAND ").append(realKey)
                                    .append(" NOT IN (").append(inValues(value)).append(")");
                    // The value must be JSON array text with at least two elements, e.g. "[10,20]"
                    // gives "BETWEEN '10' AND '20'"; a shorter array makes get(1) throw.
                    case BETWEEN -> {
                        JSONArray array = new JSONArray(value);
                        condition
                                .append("\n\tAND ").append(realKey)
                                .append(" BETWEEN '").append(escapeSqlValue(String.valueOf(array.get(0))))
                                .append("' AND '")
                                .append(escapeSqlValue(String.valueOf(array.get(1)))).append("'");
                    }
                    // Reached only by QueryTypeEnum constants that none of the cases above
                    // handles.
                    default ->
                            throw new ServiceException(
                                    "不支持的查询类型：" + queryType.getValue()
                            );
                }
                /*
                ========================================================================================================
                ██████████████████████████████████████████████  维护JOIN参数池  ███████████████████████████████████████████████
                ========================================================================================================
                */
                /* 如果查询条件中出现了JOIN表中的字段，就需要动态添加JOIN表达式 */
                String joinTableAlias = realKey.indexOf('.') == -1 ? tableAliasName : realKey.substring(0, realKey.indexOf('.'));
                // A filter on a joined column needs that join in both statements, so the flag is
                // true; the dependency chain is flagged as well, and an unaliased key resolves to
                // the main alias and adds nothing.
                putJoinCondition(
                        joinTableAlias, tableAliasName, joinTableNameObject,
                        canJoinTableNameObject, true
                );
            } else {
                // Every non-empty parameter must name a configured condition column; unknown
                // fields stop the query instead of being ignored.
                throw new ServiceException(
                        "表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息"
                );
            }
        }
        // The result is the base condition followed by one "\n\tAND ..." line per used parameter.
        return condition.toString();
    }

    /**
     * 返回动态条件池中的一项配置信息。<br>
     * 配置信息从redis缓存中按名称读取
     */
    public JSONObject getValue(String name) {
        // The stored object must come back from Redis as a JSONObject for the cast to succeed; a
        // missing name becomes a ServiceException instead of a null result.
        JSONObject compileSource = (JSONObject) redisService.get(QUERY_PARAMS_PREFIX + name);
        if (compileSource == null) {
            throw new ServiceException(
                    "未找到名为[" + name + "]的查询配置"
            );
        }
        return compileSource;
    }

    /**
     * Reports whether any form item has type "file" or "image"; optString gives an empty string
     * for items without a type, so they never match.
     */
    public boolean hasFile(JSONArray arr) {
        for (Object item : arr) {
            JSONObject obj = (JSONObject) item;
            String type = obj.optString("type");
            if (type.equals("file") || type.equals("image")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works for full and simple configs alike, since both store their form items under formJson;
     * an unknown name throws from getValue.
     */
    public boolean hasFile(String name) {
        JSONArray arr = getValue(name).getJSONArray("formJson");
        return hasFile(arr);
    }


    /**
     * 获取查询配置
     * @param source 需要初始化的查询配置源
     * @return {JSONObject} {
     *                 tableName  初始查询的表名,
     *                 tableAliasName  表别名,
     *                 countSql  计数SQL模板,
     *                 querySql  查询SQL模板,
     *                 joinTableNameObject  联表关系,
     *                 canJoinTableNameObject  已组织的JOIN项,
     *                 selectColumn  查询条件字段,
     *                 orderBy  排序表达式,
     *                 condition  查询条件表达式,
     *                 columnJson  表格配置信息,
     *                 formJson  表单配置信息,
     *                 buttonState  按钮状态,
     *                 apiSlot  接口插槽,
     *                 serviceName  服务名
     *             }
     */
    public JSONObject getQueryParamsInfo(String source) {
        // The source is parsed fresh on each call, and a "group" key switches to simple mode
        // before any SQL work.
        JSONObject realQueryParamsMap = new JSONObject(source);
        /* 如果是简单的配置模式 */
        if (realQueryParamsMap.has("group")) {
            return getSimpleFormInfo(realQueryParamsMap);
        }
        // The count template selects COUNT(0) under the alias n; both templates get FROM here, and
        // their JOIN, WHERE and ORDER BY are added later by getQuerySQL.
        StringBuilder sql = new StringBuilder("SELECT ");
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");
        /* 服务名，默认为af-system */
        String serviceName = realQueryParamsMap.optString("serviceName", "af-system");
        String tableName = realQueryParamsMap.getString("tableName");
        // The alias is everything after the first space: "t_user ap" gives "ap", "t_user as ap"
        // gives "as ap", and a name without a space becomes its own alias because indexOf returns
        // -1 and the substring starts at 0.
        String tableAliasName = tableName.substring(tableName.indexOf(' ') + 1);
        /* 所有JOIN表达式的配置 */
        JSONObject joinTableNameObject = realQueryParamsMap.getJSONObject("joinArray");
        // buttonState and apiSlot are optional and pass through unchanged; null values vanish from
        // the result because org.json removes keys put with null.
        JSONObject buttonState = realQueryParamsMap.has("buttonState") ? realQueryParamsMap.getJSONObject("buttonState") : null;
        JSONObject apiSlot = realQueryParamsMap.has("apiSlot") ? realQueryParamsMap.getJSONObject("apiSlot") : null;
        /* 获取Column相关字段对应的JSON */
        JSONArray queryColumnArray = realQueryParamsMap.getJSONArray("column");
        /*
        ============================================================================================================
        【存放已经被设置在JOIN表达式中的表信息，用于防止重复JOIN同一张表】
        JSON格式：
        {
            alias: 表别名
            value: JOIN的SQL表达式
            useJoinByCount: Boolean 是否拼接到Count SQL中
        }
        ============================================================================================================
        */
        JSONArray canJoinTableNameObject = new JSONArray();
        /*
        ============================================================================================================
        【存放生成查询条件所需的各个字段】
        它的Key是数据库查询列的列名，value又是一个JSON
        {
            queryType: 查询类型
            key: 真实的字段名
        }
        ============================================================================================================
        */
        JSONObject selectColumnArray = new JSONObject();
        /*
        ============================================================================================================
        【存放表格列的配置信息】
        JSON格式：
        {
            title:  表头名称
            dataIndex:  表字段名称
            scopedSlots/slots:  插槽渲染配置
            slotType:   列插槽类型
            slotValue:  插槽参数
            slotKeyMap: 徽标插槽的键映射
            width:  列宽度
            fixed:  列固定设置
        }
        ============================================================================================================
        */
        JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        /* 存放符合要求的字段信息，这个数组是表单动态生成的关键 */
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());
        /*
        ============================================================================================================
        █████████████████████████████████████████████                     ████████████████████████████████████████████
        █████████████████████████████████████████████  selectColumnArray  ████████████████████████████████████████████
        █████████████████████████████████████████████  canJoinTableNameObject    ████████████████████████████████████████████
        █████████████████████████████████████████████   showColumnArray   ████████████████████████████████████████████
        █████████████████████████████████████████████                     ████████████████████████████████████████████
        ============================================================================================================
        */
        /* 遍历Column列表 */
        for (Object columnItem : queryColumnArray) {
            // Each column needs a "key"; its alias part decides joins and its name part names the
            // table column.
            JSONObject column = (JSONObject) columnItem;
            String key = column.getString("key");
            // index marks where the column name starts: "ap.name" has its dot at 2, so index 3 and
            // realKey "name"; "name" gives index 0 and the same realKey. index - 1 later recovers
            // the dot to cut out the alias.
            int index = key.indexOf('.');
            if (index == -1) {
                index = 0;
            } else {
                index += 1;
            }
            String realKey = key.substring(index);
            DataMode dataModeObject;
            JSONArray dataModeArray;
            /* 数据模式数组，可以代替dataMode逐项设定字段的作用模式 */
            if (column.has("dataModeArray")) {
                dataModeArray = column.getJSONArray("dataModeArray");
            } else {
                dataModeArray = null;
            }
            // Stays null unless the column becomes a SELECT item, and the table part then falls
            // back to realKey as its field name.
            String columnAliasName = null;
            if (dataModeArray == null) {
                DataModeEnum dataModeEnum;
                // Without dataMode the ALL mode is used; the enum supplies the ready DataMode
                // flags.
                if (!column.has("dataMode")) {
                    dataModeEnum = DataModeEnum.ALL;
                } else {
                    String dataMode = column.getString("dataMode");
                    dataModeEnum = DataModeEnum.toType(dataMode);
                    if (dataModeEnum == null) {
                        throw new ServiceException(
                                "列[" + key + "]无法被处理，因为这个数据模式不存在：" + dataMode
                        );
                    }
                }
                dataModeObject = dataModeEnum.getDataMode();
            } else {
                // All five flags start false, so only the roles listed in the array are switched
                // on.
                boolean queryForm = false;
                boolean table = false;
                boolean addOrEditForm = false;
                boolean sqlQueryItem = false;
                boolean sqlQueryCondition = false;
                for (Object item : dataModeArray) {
                    // Elements must be strings for the cast; unknown names match no case and are
                    // ignored rather than rejected.
                    switch ((String) item) {
                        case "queryForm" -> queryForm = true;
                        case "table" -> table = true;
                        case "addOrEditForm" -> addOrEditForm = true;
                        case "sqlQueryItem" -> sqlQueryItem = true;
                        case "sqlQueryCondition" -> sqlQueryCondition = true;
                    }
                }
                dataModeObject = new DataMode(
                        queryForm, table, addOrEditForm, sqlQueryItem, sqlQueryCondition
                );
            }
            // SELECT items are alias-qualified, since the SQL may join several tables.
            if (dataModeObject.sqlQueryItem()) {
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                 ★★★★★★列可被构建为SQL查询项★★★★★★                 ┃
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                /* 会拼接整个SQL，所以要加上别名 */
                String joinTableAlias = index == 0 ? tableAliasName : key.substring(0, index - 1);
                // The output alias joins table alias and column name: "ap.name" gives "ap_name",
                // and an unaliased "name" with main alias ap also gives "ap_name". This is the
                // name the client later sends back for sorting and filtering.
                columnAliasName = joinTableAlias + "_" + realKey;
                String columnName;
                /*
                MySQL
                IFNULL(key,'{@code default}') alias
                SqlServer
                ISNULL(key,'{@code default}') alias
                Oracle
                NVL(key,'{@code default}') alias
                */
                if (column.has("default")) {
                    // The default needs a dialect-specific null replacement, and any dialect text
                    // other than the three names below throws. Example for MySQL with key
                    // "ap.state" and default 0: "IFNULL(ap.state,'0') ap_state".
                    String dialect = sqlMapper.getDialectType();
                    String defaultValue = String.valueOf(column.get("default"));
                    columnName = switch (dialect) {
                        case "SqlServer" -> "ISNULL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                        case "MySQL" -> "IFNULL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                        case "Oracle" -> "NVL(" + key + ",'" + defaultValue + "') " + columnAliasName;
                        default -> throw new ServiceException("数据库方言配置异常。");
                    };
                } else {
                    // Without a default the column is selected as is under its output alias, e.g.
                    // "ap.name ap_name".
                    columnName = key + " " + columnAliasName;
                }
                // Each item ends in a comma and the last one is deleted after the loop. The
                // following join is registered with a false flag, so it reaches only the query SQL
                // unless a filter or the condition later flags it for the count.
                sql
                        .append("\n\t")
                        .append(columnName)
                        .append(",");
                /*
                ========================================================================================================
                ██████████████████████████████████████████████  维护JOIN参数池  ███████████████████████████████████████████████
                ========================================================================================================
                */
                putJoinCondition(
                        joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false
                );
            }
            // Condition columns are only registered here; the SQL for them is written per request
            // by the static getValue.
            if (dataModeObject.sqlQueryCondition()) {
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                     ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                   ★★★★★★列可被构建为SQL查询条件★★★★★★               ┃
                ┃                     ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                QueryTypeEnum queryTypeEnum;
                /*
                ============================================================================================================
                █████████████████████████████████████████████████  queryType ███████████████████████████████████████████████████
                ============================================================================================================
                */
                if (column.has("queryType")) {
                    // queryType must be a name QueryTypeEnum knows; a missing one means EQUALS.
                    String queryType = column.getString("queryType");
                    queryTypeEnum = QueryTypeEnum.toType(queryType);
                    if (queryTypeEnum == null) {
                        throw new ServiceException(
                                "列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryType
                        );
                    }
                } else {
                    queryTypeEnum = QueryTypeEnum.EQUALS;
                }
                /*
                ============================================================================================================
                ██████████████████████████████████████████  setColumnQueryCondition  █████████████████████████████████████████
                ============================================================================================================
                */
                JSONObject selectColumnItem = new JSONObject();
                // selectColumn is keyed by the full configured key, the same form the static
                // getValue looks up after rewriting "ap_name" to "ap.name"; a later column with
                // the same key replaces the earlier entry.
                selectColumnItem.put("queryType", queryTypeEnum.getValue());
                selectColumnItem.put("key", key);
                selectColumnArray.put(key, selectColumnItem);
            }
            // Table columns describe how the front end renders list results.
            if (dataModeObject.table()) {
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                     ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                      ★★★★★★列可被渲染到Table★★★★★★                 ┃
                ┃                     ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                JSONObject item = new JSONObject();
                // title is required for every table column.
                item.put("title", column.getString("title"));
                // dataIndex must match the name of the field in the result rows, which is the
                // SELECT alias when one was built.
                item.put("dataIndex", columnAliasName == null ? realKey : columnAliasName);
                // A width of 0 means no width is sent, leaving the column to size itself.
                int width = 0;
                JSONObject slot;
                // Columns without a slot default to an ellipsis slot of 16, which yields a width
                // of 164 below.
                if (!column.has("slot")) {
                    slot = new JSONObject();
                    slot.put("type", "ellipsis");
                    slot.put("value", 16);
                } else {
                    slot = column.getJSONObject("slot");
                }
                // The same render object is put under both "scopedSlots" and "slots", pointing at
                // the row field name.
                JSONObject scopedSlots = new JSONObject();
                scopedSlots.put("customRender", columnAliasName == null ? realKey : columnAliasName);
                item.put("scopedSlots", scopedSlots);
                item.put("slots", scopedSlots);
                // An explicit slot must name its type; there is no fallback to ellipsis in that
                // case.
                if (!slot.has("type")) {
                    throw new ServiceException(
                            "列[" + key + "]无法适用插槽，因为没有指定插槽类型参数"
                    );
                }
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                  ★★★★★★字段可被设置插槽★★★★★★                       ┃
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                String slotType = slot.getString("type");
                // Slot types unknown to SlotTypeEnum stop the config with a ServiceException.
                SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
                if (slotTypeEnum == null) {
                    throw new ServiceException(
                            "列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType
                    );
                }
                item.put("slotType", slotType);
                switch (slotTypeEnum) {
                    // Date-time columns get a fixed width of 160.
                    case DATE_TIME -> width = 160;
                    case ELLIPSIS -> {
                        // Width is value × 7 + 52, e.g. 16 → 164 and 10 → 122; rounding an integer
                        // string up to scale 0 leaves it unchanged.
                        int ellipsisValue = slot.getInt("value");
                        BigDecimal b = new BigDecimal(String.valueOf(ellipsisValue * 7 + 20 + 32));
                        width = b.setScale(0, RoundingMode.UP).intValue();
                        item.put("slotValue", ellipsisValue);
                    }
                    case BADGE -> {
                        // A badge slot needs keyMap, since get throws on a missing key; it is sent
                        // as JSON text together with a fixed width of 130.
                        item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
                        width = 130;
                    }
                    // Action columns get no width; their button text defaults to "详情". Slot types
                    // without a case here keep width 0.
                    case ACTION -> {
                        String actionText = slot.optString("actionText", "详情");
                        item.put("slotValue", actionText);
                    }
                }
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                   ★★★★★★字段的组织宽度★★★★★★                        ┃
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                if (column.has("width")) {
                    // An explicit width overrides the width computed from the slot.
                    width = column.getInt("width");
                }
                // Only positive widths are sent, so a configured 0 or a negative width drops the
                // width key.
                if (width > 0) {
                    item.put("width", width);
                }
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┃                   ★★★★★★字段的固定列设置★★★★★★                      ┃
                ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                if (column.has("fixed")) {
                    // fixed must be a name ColumnFixedTypeEnum knows; the original text is sent,
                    // not the enum value.
                    String fixedType = column.getString("fixed");
                    ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                    if (columnFixedTypeEnum == null) {
                        throw new ServiceException(
                                "列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType
                        );
                    }
                    item.put("fixed", fixedType);
                }
                // Table columns keep the order of the column list.
                showColumnArray.put(item);
            }
            // One form item serves both the query form and the add/edit form; the flags set below
            // tell the front end which roles it has.
            if (dataModeObject.queryForm() || dataModeObject.addOrEditForm()) {
                FormTypeEnum formTypeEnum = buildFormType(column, key);
                AddOrEditTypeEnum addOrEditTypeEnum;
                // The addOrEdit setting only counts for add/edit fields; a query-only field is
                // always NO.
                if (dataModeObject.addOrEditForm()) {
                    /*
                    ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                    ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                    ┃                  ★★★★★★字段对应新增/修改规则★★★★★★               ┃
                    ┃                   ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                 ┃
                    ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                    */
                    if (!column.has("addOrEdit")) {
                        addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
                    } else {
                        String addOrEditType = column.getString("addOrEdit");
                        addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
                        if (addOrEditTypeEnum == null) {
                            throw new ServiceException(
                                    "列[" + key + "]无法生成表单项，因为这个新增/修改场景类型不存在：" + addOrEditType
                            );
                        }
                    }
                } else {
                    addOrEditTypeEnum = AddOrEditTypeEnum.NO;
                }
                /*
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓
                ┃                  ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                  ┃
                ┃                      ★★★★★★构造表单项★★★★★★                      ┃
                ┃                  ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                  ┃
                ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛
                */
                JSONObject item = new JSONObject();
                // Upload settings are added only for file and image items, and buildFileRes
                // requires its keys for them.
                if (
                        formTypeEnum == FormTypeEnum.FILE ||
                                formTypeEnum == FormTypeEnum.IMAGE
                ) {
                    buildFileRes(column, formTypeEnum, item);
                }
                /* model:表单字段名，type:表单类型，name:标题 */
                item.put("model", key.replace('.', '_'));
                item.put("type", formTypeEnum.getValue());
                item.put("name", column.getString("title"));
                /* group:分组名称，groupIndex：分组顺序 */
                item.put("group", column.has("group") ? column.getString("group") : null);
                item.put("groupIndex", column.has("groupIndex") ? column.getInt("groupIndex") : null);
                /* 如果要进行下拉框的键转换 */
                if (column.has("selectKeyName")) {
                    /* selectKeyName的形式为"别名.字段名" */
                    String selectKeyName = column.getString("selectKeyName");
                    // selectKeyName has the form "alias.column": "ad.name" gives alias ad and
                    // realSelectKey "name"; without a dot the main alias and the whole text are
                    // used.
                    String joinTableAlias = selectKeyName.indexOf('.') == -1 ? tableAliasName : selectKeyName.substring(0, selectKeyName.indexOf('.'));
                    index = selectKeyName.indexOf('.');
                    if (index == -1) {
                        index = 0;
                    } else {
                        index += 1;
                    }
                    String realSelectKey = selectKeyName.substring(index);
                    // When selectKeyName differs from the column key, the shown field comes from
                    // another column: it is added as a SELECT item such as "ad.name ad_name", its
                    // table is joined for the query SQL only, it becomes an EQUALS filter, and the
                    // form model switches to "ad_name".
                    if (!selectKeyName.equals(key)) {
                        /*
                        ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
                        ┃                  ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                  ┃
                        ┃            ★★追加到查询SQL的SELECT项中★★            ┃
                        ┃                  ☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆☆                  ┃
                        ┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
                        */
                        sql
                                .append("\n\t")
                                .append(selectKeyName)
                                .append(" ").append(joinTableAlias).append("_").append(realSelectKey)
                                .append(",");
                        /* 下拉键所在的表也需要JOIN */
                        putJoinCondition(
                                joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false
                        );
                        /*
                        ========================================================================================================
                        ██████████████████████████████████████████████  维护查询参数池  ███████████████████████████████████████████████
                        ========================================================================================================
                        */
                        JSONObject selectColumnItem = new JSONObject();
                        // Filtering by the select key always uses EQUALS, whatever queryType the
                        // column has.
                        selectColumnItem.put("queryType", QueryTypeEnum.EQUALS.getValue());
                        selectColumnItem.put("key", selectKeyName);
                        selectColumnArray.put(selectKeyName, selectColumnItem);
                        /* 表单模型改用下拉键对应的字段 */
                        item.put("model", selectKeyName.replace('.', '_'));
                    }
                }
                // Unlike simple mode, the JSON type decides: a real JSONArray becomes "keys", any
                // other value goes to "keyName" unchanged. lazyLoad is copied only along with a
                // selectKey.
                if (column.has("selectKey")) {
                    Object selectKey = column.get("selectKey");
                    if (selectKey instanceof JSONArray) {
                        item.put("keys", selectKey);
                    } else {
                        item.put("keyName", selectKey);
                    }
                    if (column.has("lazyLoad")) {
                        item.put("lazyLoad", column.get("lazyLoad"));
                    }
                }
                // Rule and placeholder follow the same checks as in simple mode.
                buildRuleAndPlaceholder(column, key, item);
                item.put("addOrEdit", addOrEditTypeEnum.getValue());
                // isOnlyAddOrEdit is true exactly when the column is not a query form field.
                item.put("isOnlyAddOrEdit", !dataModeObject.queryForm());
                // Silent-add fields must state a purpose SilencePurposeEnum knows, and the
                // CUSTOMIZE purpose also needs a silenceSource naming its logic; any gap throws
                // with the column key.
                if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
                    if (!column.has("silencePurpose")) {
                        throw new ServiceException(
                                "列[" + key + "]无法生成表单项，因为静默新增场景必须指定字段用途"
                        );
                    }
                    String silencePurpose = column.getString("silencePurpose");
                    SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
                    if (silencePurposeEnum == null) {
                        throw new ServiceException(
                                "列[" + key + "]无法生成表单项，因为这个静默新增场景指定的字段用途不存在：" + silencePurpose
                        );
                    }
                    if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
                        if (!column.has("silenceSource")) {
                            throw new ServiceException(
                                    "列[" + key + "]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)"
                            );
                        }
                        item.put("silenceSource", column.getString("silenceSource"));
                    }
                    item.put("silencePurpose", column.getString("silencePurpose"));
                }
                // Form items keep the column order; grouping and groupIndex are left to the front
                // end.
                formItemArray.put(item);
            }
        }
        /*
        ============================================================================================================
        █████████████████████████████████████████████  orderBy部分  ███████████████████████████████████████████
        ============================================================================================================
        */
        String orderBy = realQueryParamsMap.getString("orderBy");
        // The join is taken from the text before the first dot: "ae.createtime desc" joins ae,
        // while "id desc" refers to the main table and adds nothing. It is registered with false,
        // as the count SQL has no ORDER BY.
        String joinTableAlias = orderBy.indexOf('.') == -1 ? tableAliasName : orderBy.substring(0, orderBy.indexOf('.'));
        /*
        ========================================================================================================
        ██████████████████████████████████████████████  维护JOIN参数池  ███████████████████████████████████████████████
        ========================================================================================================
        */
        /* 排序字段所在的表也需要JOIN */
        putJoinCondition(
                joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false
        );
        /*
        ============================================================================================================
        █████████████████████████████████████████████  where部分  ███████████████████████████████████████████
        ============================================================================================================
        */
        String conditionStr;
        // A configured condition has a "value" SQL text and an optional "join" list of aliases;
        // those joins are flagged true because the same WHERE text is used in the count SQL.
        if (realQueryParamsMap.has("condition")) {
            JSONObject condition = realQueryParamsMap.getJSONObject("condition");
            conditionStr = condition.getString("value");
            if (condition.has("join")) {
                JSONArray joinArray = condition.getJSONArray("join");
                for (Object item : joinArray) {
                    String joinItem = item.toString();
                    putJoinCondition(
                            joinItem, tableAliasName, joinTableNameObject, canJoinTableNameObject, true
                    );
                }
            }
        } else {
            // "1=1" gives every filter appended later by the static getValue a valid expression to
            // follow with AND.
            conditionStr = "1=1";
        }
        /*
        ============================================================================================================
        █████████████████████████████████████████████████  Finally  ███████████████████████████████████████████████████
        ============================================================================================================
        */
        /* 去掉最后的逗号 */
        sql.deleteCharAt(sql.length() - 1);
        // Both templates stop after FROM; JOIN lines are kept apart in canJoinTableNameObject
        // because filters can still add joins per request.
        sql.append("\n").append("FROM ").append(tableName);
        countSql.append("\n").append("FROM ").append(tableName);
        /*
        ============================================================================================================
        ██████████████████████████████████████████████████  Build  ███████████████████████████████████████████████████
        ============================================================================================================
        */
        JSONObject result = new JSONObject();
        // The result is both the stored form of the config and the input of the static
        // getQuerySQL, which reads tableAliasName, querySql, countSql, the two join structures,
        // selectColumn, orderBy and condition.
        result.put("tableName", tableName);
        result.put("tableAliasName", tableAliasName);
        result.put("countSql", countSql.toString());
        result.put("querySql", sql.toString());
        result.put("joinTableNameObject", joinTableNameObject);
        result.put("canJoinTableNameObject", canJoinTableNameObject);
        result.put("selectColumn", selectColumnArray);
        result.put("orderBy", orderBy);
        result.put("condition", conditionStr);
        result.put("columnJson", showColumnArray);
        result.put("formJson", formItemArray);
        result.put("buttonState", buttonState);
        result.put("apiSlot", apiSlot);
        result.put("serviceName", serviceName);
        return result;
    }

    /**
     * Looks up the cached config by name, throwing when it is absent, then builds the SQL; the
     * configuration read from Redis is passed straight on.
     */
    public JSONObject getQuerySQL(
            String queryParamsName, JSONObject params, String sortField, String sortOrder
    ) {
        return getQuerySQL(getValue(queryParamsName), params, sortField, sortOrder);
    }

    public JSONObject getSingleStyleQuerySQL(
            String queryParamsName, JSONObject params, String sortField, String sortOrder
    ) {
        // Builds the full statements first, then splits them into SELECT, FROM and WHERE pieces.
        JSONObject queryParams = getQuerySQL(queryParamsName, params, sortField, sortOrder);
        return getSingleStyleQuerySQL(queryParams);
    }

    /**
     * Holds the five roles a column can play: query form field, table column, add/edit form field,
     * SELECT item and query condition. It comes from DataModeEnum.getDataMode() or is built from a
     * column's dataModeArray.
     */
    public record DataMode(
            boolean queryForm,
            boolean table,
            boolean addOrEditForm,
            boolean sqlQueryItem,
            boolean sqlQueryCondition
    ) {
    }

}
