/*
 * Turns named SQL templates into SQL text and runs it through SqlAction. call resolves the name
 * via SqlMapper, loads the template from ResourceMapper and evaluates it as an expression with the
 * parameters; every query, total and update method that takes a name and parameters starts from
 * that text. Query overloads take 1-based page numbers and treat a non-positive page size as
 * unlimited. queryTotal wraps the statement in a count-and-sum query, and query results are logged
 * at debug level.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.mapper.AbstractResourceMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.sql.SqlAction;
import com.af.v4.system.restful.sql.TransformerSupport;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SqlService implements TransformerSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);

    private final ResourceMapper resourceMapper;
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;

    public SqlService(ResourceMapper resourceMapper, SqlMapper sqlMapper, SqlAction sqlAction) {
        this.resourceMapper = resourceMapper;
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }

    public String getSQL(String name, JSONObject params) {
        return call(name, params);
    }

    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        if(params.has("sums")){
            sums = params.get("sums");
        }
        // sums is read from params itself, e.g. {"sums":["money"]}, and the wrapped count query
        // returns one row, whose first object is returned.
        String sql = call(name, params);
        sql = this.filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(name, sql);
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, String text) {
        Object sums = null;
        JSONObject param;
        if(text != null && !text.isEmpty()){
            JSONObject json = new JSONObject(text);
            // In the text form, parameters come from data and sums from the top level; null or
            // empty text gives empty parameters and no sums.
            if(json.has("data")){
                param = json.getJSONObject("data");
            }else {
                param = new JSONObject();
            }
            if(json.has("sums")){
                sums = json.get("sums");
            }
        }else {
            param = new JSONObject();
        }
        String sql = call(name, param);
        sql = this.filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(name, sql);
        return array.getJSONObject(0);
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = call(name, params);
        // Pages are 1-based here and are converted to the 0-based index SqlAction takes; unlike
        // the text overload, this one does not adjust pageNo or pageSize.
        JSONArray array = sqlAction.query(name, sql, pageNo - 1, pageSize);
        writeSqlResult(name, array);
        return array;
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        // A page size of 0 or less reads up to 9999999 rows from page 1, which works as no limit.
        return pageSize <= 0 ? this.query(name, params, 1, 9999999) : this.query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        return this.query(name, params, 1, 1000);
    }

    public JSONArray query(String name, String text, Integer pageNo, Integer pageSize) {
        // Out-of-range paging is normalised here: a pageNo of 0 or less becomes 1, and a pageSize
        // below 1 becomes 9999999.
        if(pageNo <= 0){
            pageNo = 1;
        }
        if(pageSize < 1){
            pageSize = 9999999;
        }
        JSONObject param;
        if(text != null && !text.isEmpty()){
            param = new JSONObject(text);
            // Only the data object is used; other top-level keys are dropped.
            param = param.has("data") ? param.getJSONObject("data") : new JSONObject();
        }else {
            param = new JSONObject();
        }
        return this.query(name, param, pageNo, pageSize);
    }

    public JSONArray query(String name, String text, Integer pageSize) {
        return pageSize <= 0 ? query(name, text, 1, 9999999) : this.query(name, text, 1, pageSize);
    }

    public JSONArray query(String name, String text) {
        return this.query(name, text, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql){
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize){
        return pageSize <= 0 ? this.querySQL(name, sql, 1, 9999999) : this.querySQL(name, sql, 1, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize){
        JSONArray array = sqlAction.query(name, sql, pageNo - 1, pageSize);
        writeSqlResult(name, array);
        return array;
    }

    public Integer update(String name, JSONObject params){
        String sql = call(name, params);
        return this.updateSQL(name, sql);
    }

    public Integer updateSQL(String name, String sql){
        return sqlAction.bulkSQLUpdate(name, sql);
    }

    public String call(String sqlName, JSONObject json) {
        AbstractResourceMapper.CommonResource<String> commonResource = sqlMapper.getValue(sqlName);
        sqlName = commonResource.getAlias();
        String path = commonResource.getPath();
        if (path == null) {
            throw new ServiceException("sql语句未注册！" + sqlName);
        }
        String sql;
        try {
            sql = resourceMapper.getString(ResourceType.SQL, sqlName, path);
            // Every ${ is rewritten to { before evaluation, so templates written with ${ are
            // evaluated as if written with {.
            if (sql.contains("${")){
                sql = sql.replace("${", "{");
            }
        }catch (FileNotFoundException e){
            throw new ServiceException(path + ".文件无配置");
        }
        // The caller's JSONObject itself gains a sql entry pointing at this service, which makes
        // it available inside the template; the evaluated result is turned into a string.
        json.put("sql", this);
        sql = Expression.run(sql, json.toMap()).toString();
        return sql;
    }

    /**
     * 去掉最后的order by部分，生成统计总数及合计列的查询语句
     */
    private String filterOutOrderBy(String source, Object sums){
        // Case-insensitive search for the last order by: select * from a order by id becomes
        // select count(*) n, 1 placeholder from ( select * from a ) t_. If the text after it
        // closes more parentheses than it opens, as in over(order by id) r from a, that order by
        // sits inside brackets. In that case the whole source is wrapped instead.
        int idx = source.toLowerCase().lastIndexOf("order by");
        // 括号内（开窗函数、子查询）的order by不是最后的排序部分，不截取
        String rest = idx == -1 ? "" : source.substring(idx);
        if(idx == -1 || rest.chars().filter(c -> c == ')').count() > rest.chars().filter(c -> c == '(').count()){
            idx = source.length();
        }
        StringBuilder sql = new StringBuilder("select ");
        if(sums != null){
            if (sums instanceof JSONArray){
                JSONArray arraySums = ((JSONArray)sums);
                for(int i = 0;i < arraySums.length();i++){
                    String name = checkColumnName((String) arraySums.get(i));
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            }else if (sums instanceof JSONObject){
                JSONObject objSums = (JSONObject)sums;
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()){
                    String name = checkColumnName(keys.next());
                    String value = checkColumnName(objSums.getString(name));
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }

            }
        }
        if(idx != -1){
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }
        return sql.toString();
    }

    /**
     * 合计列只能是列名，不能是表达式
     */
    private String checkColumnName(String name){
        // Anything not matching QueryParamsService.COLUMN_NAME, such as an expression, is rejected
        // with a ServiceException before it can enter the SQL text.
        if(!QueryParamsService.COLUMN_NAME.matcher(name).matches()){
            throw new ServiceException("合计列不是列名：" + name);
        }
        return name;
    }

    /**
     * 以debug级别输出SQL的执行结果，结果超过2000个字符时进行裁剪
     */
    private void writeSqlResult(String name, JSONArray array){
        String result = array.toString();
        int length = result.length();
        // For example, a 2500-character result logs its first 2000 characters followed by a note
        // that 500 more remain.
        if(length > 2000){
            result = result.substring(0, 2000) + "...后续还有" + (length - 2000) + "个字符";
        }
        LOGGER.debug("SQL[" + name + "] Result: \n" + result);
    }

    @Override
    public void useStandardTransformer(){
        sqlAction.useStandardTransformer();
    }
}
