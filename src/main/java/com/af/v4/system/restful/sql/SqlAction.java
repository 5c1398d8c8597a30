/*
 * Runs native SQL through the Hibernate session bound to the current transaction and returns the
 * rows as a JSONArray of JSONObjects. The class-level Transactional joins the caller's transaction
 * or starts one, and rolls back on any exception, checked ones included. A per-thread flag set by
 * useStandardTransformer switches the next row conversion to Hibernate's alias-map transformer.
 */
package com.af.v4.system.restful.sql;

import com.af.v4.system.restful.transaction.SessionPool;

import java.util.List;
import java.util.Map;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.transform.ResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在当前会话中执行原生SQL，加入调用者的事务或开启新事务
 */
@Component
@Transactional(rollbackFor = Exception.class)
public class SqlAction implements TransformerSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    /**
     * 每行转为以列别名为键的JSONObject，空值保留为JSONObject.NULL
     */
    private static final ResultTransformer JSON_TRANSFORMER = new ResultTransformer() {
        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < aliases.length; i++) {
                // JSONObject.NULL is needed because putting a plain null would remove the key and
                // drop the column from the row.
                row.put(aliases[i], tuple[i] == null ? JSONObject.NULL : tuple[i]);
            }
            return row;
        }

        @Override
        public List transformList(List list) {
            return list;
        }
    };

    /**
     * A one-shot flag per thread: list reads and clears it, so it must be set just before the
     * query it should affect. bulkSQLUpdate leaves it untouched.
     */
    private static final ThreadLocal<Boolean> USE_STANDARD_TRANSFORMER = new ThreadLocal<>();

    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    public JSONArray query(String name, String sql) {
        return queryAll(name, sql);
    }

    public JSONArray queryAll(String name, String sql) {
        return list(createQuery(name, sql));
    }

    /**
     * 分页查询，页号从0开始
     */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        NativeQuery<?> query = createQuery(name, sql);
        // Pages count from zero, so pageNo 2 with pageSize 20 skips 40 rows and returns rows 41 to
        // 60. Neither argument may be null.
        query.setFirstResult(pageNo * pageSize).setMaxResults(pageSize);
        return list(query);
    }

    public Integer bulkSQLUpdate(String name, String sql) {
        return createQuery(name, sql).executeUpdate();
    }

    @Override
    public void useStandardTransformer() {
        USE_STANDARD_TRANSFORMER.set(true);
    }

    private NativeQuery<?> createQuery(String name, String sql) {
        LOGGER.info("SQL[" + name + "]: " + sql);
        return sessionPool.getSession().createNativeQuery(sql);
    }

    private JSONArray list(NativeQuery<?> query) {
        boolean standard = Boolean.TRUE.equals(USE_STANDARD_TRANSFORMER.get());
        USE_STANDARD_TRANSFORMER.remove();
        query.setResultTransformer(standard ? AliasToEntityMapResultTransformer.INSTANCE : JSON_TRANSFORMER);
        JSONArray array = new JSONArray();
        for (Object row : query.list()) {
            // In standard mode each row Map is copied into a JSONObject, whose Map constructor
            // skips null values, so null columns are absent rather than NULL.
            array.put(standard ? new JSONObject((Map<?, ?>) row) : row);
        }
        return array;
    }
}
