/*
 * Maps every Hibernate entity into a static metadata cache keyed by entity name, then builds
 * native SQL text from that cache to count, read, delete and save rows supplied as JSON; each
 * remote variant sends the same request to a named service through RemoteEntityService. The
 * @PostConstruct hook runs loadMetaData, which fills META_MAP one entity at a time, reads
 * subclass.xml files to register discriminated subclasses, and then records many-to-one properties
 * as inverses. Saving runs in this order: partialSave picks the metadata, chooses insert or update
 * for each row, writes the subclass table, recurses into linked child rows using the parent id as
 * foreign key, and finally saves nested many-to-one objects. Local SQL goes through SqlAction or
 * the session from SessionPool, inside the class-level transaction that rolls back on any
 * Exception.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.plugins.core.CommonTools;
import com.af.v4.system.plugins.io.IOTools;
import com.af.v4.system.restful.config.SystemConfig;
import com.af.v4.system.restful.enums.entity.ColumnTypeEnum;
import com.af.v4.system.restful.enums.entity.DialectTypeEnum;
import com.af.v4.system.restful.enums.entity.IDTypeEnum;
import com.af.v4.system.restful.sql.SqlAction;
import com.af.v4.system.restful.sql.TransformerSupport;
import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;
import com.af.v4.system.restful.transaction.SessionPool;
import com.af.v4.system.restful.utils.Pair;
import com.alibaba.druid.pool.DruidDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.internal.SessionImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * EntityService 提供了多种数据操作服务，能够操作的数据结构是OR映射的java实体。
 * 同时EntityService负责加载和管理所有的java实体OR映射信息。
 * 对于单表增删改查，提供本地调用和对应的远程调用。
 *
 * {@link EntityService#getDialectType()}
 * {@link EntityService#delete(String, Object)}
 * {@link EntityService#remoteDelete(String, String, Object)}
 * {@link EntityService#deleteAllByIds(String, JSONArray)}
 * {@link EntityService#remoteDeleteAllByIds(String, String, JSONArray)}
 * {@link EntityService#findAllByIds(String, String, JSONArray)}
 * {@link EntityService#findAllByIds(String,JSONArray)}
 * {@link EntityService#remoteFindAllByIds(String, String, String, JSONArray)}
 * {@link EntityService#remoteFindAllByIds(String, String, JSONArray)}
 * {@link EntityService#getCount(String)}
 * {@link EntityService#remoteGetCount(String,String)}
 * {@link EntityService#findAll(String, String)}
 * {@link EntityService#findAll(String)}
 * {@link EntityService#remoteFindAll(String, String, String)}
 * {@link EntityService#remoteFindAll(String, String)}
 * {@link EntityService#getById(String, String, Object)}
 * {@link EntityService#getById(String, Object)}
 * {@link EntityService#remoteGetById(String, String, String, Object)}
 * {@link EntityService#remoteGetById(String, String, Object)}
 * {@link EntityService#partialSave(String, JSONObject)}
 * {@link EntityService#partialSave(String, JSONArray)}
 * {@link EntityService#remotePartialSave(String, String, JSONObject)}
 * {@link EntityService#remotePartialSave(String, String, JSONArray)}
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService implements TransformerSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityService.class);

    /**
     * Module names from SystemConfig's subclass array, kept in configuration order; each value is
     * a one-entry map holding only "name". loadMetaData walks these keys to find a subclass.xml
     * for each module.
     */
    private static final Map<String, Map<String, String>> SUBCLASS_MODULE_MAP;
    /**
     * Shared per-entity metadata, filled by getMetaData, loadSubclass and the inverse pass of
     * loadMetaData. Keys are tableName, idName, idColName, idType, idGenerator, optional sequence
     * and verName/verColName/verType, then columns, links, onetoone, onetomany, inverses,
     * inverseid and, for parents, subclasses. An entity name that has no entry gives null, so the
     * public lookups below fail on map.get.
     */
    private static final HashMap<String, Map<String, Object>> META_MAP = new HashMap<>();
    /**
     * Subclass entity name to parent entity name. loadSubclass adds an entry only when the parent
     * already has metadata; partialSave checks it to decide whether to build merged metadata.
     */
    private static final HashMap<String, String> SUBCLASS_PARENT_MAP = new HashMap<>();

    private final SessionPool sessionPool;
    private final SqlAction sqlAction;
    private final RemoteEntityService remoteEntityService;

    static {
        // Runs once at class load, before any instance exists; the LinkedHashMap keeps the
        // configured order of modules.
        SUBCLASS_MODULE_MAP = new LinkedHashMap<>();
        JSONArray json = SystemConfig.Hibernate.getSubClassArray();
        if (json != null) {
            for (Object obj : json) {
                String name = String.valueOf(obj);
                Map<String, String> module = new HashMap<>(json.length());
                module.put("name", name);
                SUBCLASS_MODULE_MAP.put(name, module);
            }
        }
    }

    public EntityService(SessionPool sessionPool, SqlAction sqlAction, RemoteEntityService remoteEntityService) {
        this.sessionPool = sessionPool;
        this.sqlAction = sqlAction;
        this.remoteEntityService = remoteEntityService;
    }

    // region get数据库属性相关的服务
    public static DialectTypeEnum getDialectType() {
        // The dialect comes from the driver class name of the Druid data source that
        // DynamicDataSource returns at call time. Every normalizeValue and normalizeVer call
        // repeats this lookup, so SQL formatting follows that data source. A driver that maps to
        // DIALECT_NOT_SUPPORTED raises a RuntimeException.
        DruidDataSource dataSource = DynamicDataSource.getDruidDataSource();
        DialectTypeEnum dialectType = DialectTypeEnum.toType(dataSource.getDriverClassName());
        if (dialectType == DialectTypeEnum.DIALECT_NOT_SUPPORTED) {
            throw new RuntimeException("数据库方言配置异常。");
        }
        return dialectType;
    }

    public static String getDialectTypeStr() {
        return getDialectType().getValue();
    }

    public static Map<String, Map<String, String>> getSubClassMap() {
        // Hands out the static map itself rather than a copy, so changes made by a caller alter
        // the module list that loadMetaData iterates.
        return SUBCLASS_MODULE_MAP;
    }
    // endregion

    // region 数据元数据相关的方法
    @PostConstruct
    public void init() {
        // Filling the cache when the bean is built means every entity method can read META_MAP
        // without loading it first.
        loadMetaData();
    }

    public Integer delete(String entityName, Object id) {
        // The id is always turned into a quoted string literal with single quotes doubled; for
        // example, id 5 becomes WHERE id_col = '5' and id O'K becomes 'O''K'. The return value is
        // the count produced by SqlAction.bulkSQLUpdate.
        Map<String, Object> map = META_MAP.get(entityName);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idColName") + " = '" + String.valueOf(id).replace("'", "''") + "'";
        return sqlAction.bulkSQLUpdate("EntityService@Delete", sql);
    }

    public JSONObject remoteDelete(String serviceName, String entityName, Object id) {
        // Every remote call in this class passes "inner" as its last argument and converts the
        // response with parseResponseJson; the id is sent as text.
        R<Map<String, Object>> result = remoteEntityService.deleteById(serviceName, entityName, String.valueOf(id), "inner");
        return result.parseResponseJson();
    }

    public Integer deleteAllByIds(String entityName, JSONArray ids) {
        Map<String, Object> map = META_MAP.get(entityName);
        // The text that CommonTools.union builds from the ids goes inside IN ( ... ) unchanged, so
        // its formatting of the values decides the resulting SQL.
        String idStr = CommonTools.union(ids);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idColName") + " IN (" + idStr + " )";
        return sqlAction.bulkSQLUpdate("EntityService@deleteAllByIds", sql);
    }

    public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("ids", ids);
        R<Map<String, Object>> result = remoteEntityService.deleteAllByIds(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids) {
        Map<String, Object> map = META_MAP.get(entityName);
        String idStr = CommonTools.union(ids);
        // The columns argument is pasted into the select list verbatim, for example "id, name" or
        // "*".
        String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idColName") + " IN (" + idStr + " )";
        return sqlAction.queryAll("EntityService@findAllByIds", sql);
    }

    public JSONArray findAllByIds(String entityName, JSONArray ids) {
        // Selects every column by passing "*" to the overload above.
        return findAllByIds("*", entityName, ids);
    }

    public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        params.put("ids", ids);
        R<List<Object>> result = remoteEntityService.findAllByIds(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids) {
        // Passing null as columns makes org.json's put drop the key, so the request body carries
        // only "ids". remoteFindAll, by contrast, sends "*".
        return remoteFindAllByIds(serviceName, null, entityName, ids);
    }

    public Long getCount(String entityName) {
        Map<String, Object> map = META_MAP.get(entityName);
        // COUNT(0) is given the alias count so the first result row can be read with
        // getLong("count"); an empty result yields 0.
        String sql = "SELECT COUNT(0) count FROM " + map.get("tableName");
        JSONArray result = sqlAction.queryAll("EntityService@getCount",sql);
        return result.length() > 0 ? result.getJSONObject(0).getLong("count") : 0L;
    }

    public JSONObject remoteGetCount(String serviceName, String entityName) {
        R<Map<String, Object>> result = remoteEntityService.getCount(serviceName, entityName, "inner");
        return result.parseResponseJson();
    }

    public JSONArray findAll(String columns, String entityName) {
        Map<String, Object> map = META_MAP.get(entityName);
        // There is no WHERE clause, so every row of the entity's table is returned.
        String sql = "SELECT " + columns + " FROM " + map.get("tableName");
        return sqlAction.queryAll("EntityService@findAll",sql);
    }

    public JSONArray findAll(String entityName) {
        return findAll("*", entityName);
    }

    public JSONObject remoteFindAll(String serviceName, String columns, String entityName) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        R<List<Object>> result = remoteEntityService.findAll(serviceName, entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    public JSONObject remoteFindAll(String serviceName, String entityName) {
        return remoteFindAll(serviceName, "*", entityName);
    }

    public JSONObject getById(String columns, String entityName, Object id) {
        Map<String, Object> map = META_MAP.get(entityName);
        // The id is quoted the same way as in delete. Only the first matching row is returned, and
        // null is returned when no row matches.
        String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idColName") + " = '" + String.valueOf(id).replace("'", "''") + "'";
        JSONArray result = sqlAction.queryAll("EntityService@getById",sql);
        if (result.length() == 0) {
            return null;
        }
        return result.getJSONObject(0);
    }

    public JSONObject getById(String entityName, Object id) {
        // The id is converted to String first, but the three-argument overload quotes it either
        // way.
        return getById("*", entityName, String.valueOf(id));
    }

    public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        R<Map<String, Object>> result = remoteEntityService.getById(serviceName, entityName, String.valueOf(id), params.toString(), "inner");
        return result.parseResponseJson();
    }

    public JSONObject remoteGetById(String serviceName, String entityName, Object id) {
        // Uses "*" as the column list so the remote side returns all columns.
        return remoteGetById(serviceName, "*", entityName, String.valueOf(id));
    }

    public JSONObject partialSave(String entityName, JSONObject row) throws Exception {
        // Wraps the row in a one-element array and returns the single {idName: id} object from the
        // batch save. The row passed in is itself changed, because doInsert writes any generated
        // id into it.
        return partialSave(entityName, new JSONArray().put(row)).getJSONObject(0);
    }


    /**
     * 远程保存数据。
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param row JSONObject对象数据
     * @return 远程调用的响应结果
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row) {
        // The row is sent as JSON text to the remote service's save endpoint.
        R<Map<String, Object>> result = remoteEntityService.save(serviceName, entityName, row.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 保存子实体（关联到一起的子实体)或者是与之无关的实体数据。
     * @param entityName 实体名称
     * @param rowArray JSONArray数据
     * @return 保存后每行数据的id
     */
    public JSONArray partialSave(String entityName, JSONArray rowArray) throws Exception {
        Map<String, Object> md;
        // For a registered subclass, the parent's metadata is deep-cloned and the subclass's links
        // and inverses are merged into the clone. The shared parent entry in META_MAP therefore
        // stays unchanged. The cast to HashMap satisfies deepClone's Serializable bound.
        if (SUBCLASS_PARENT_MAP.containsKey(entityName)) {
            String pEntityName = SUBCLASS_PARENT_MAP.get(entityName);
            md = deepClone((HashMap<String, Object>) META_MAP.get(pEntityName));
            enhanceMetaData(md, entityName);
        } else {
            md = META_MAP.get(entityName);
        }
        // md is null when the name is neither a cached entity nor a registered subclass, for
        // example an entity that getMetaData skipped because it had no identifier property.
        if (md == null) {
            throw new ServiceException("实体[" + entityName + "]不存在，请检查相关hibernate文件");
        }
        // Top-level rows have no parent, so pIdValue is null; this matters only to the foreign-id
        // generator branch of doInsert.
        List<Serializable> aid = partialSave(rowArray, md, null);
        JSONArray result = new JSONArray(aid.size());
        aid.forEach(item -> {
            JSONObject obj = new JSONObject();
            obj.put((String) md.get("idName"), item.toString());
            result.put(obj);
        });
        return result;
    }


    /**
     * 远程批量保存数据。
     * @param serviceName 微服务名称
     * @param entityName 实体名称
     * @param rowArray JSONArray数据
     * @return 远程调用的响应结果
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray) {
        // Sends the whole array as JSON text to the remote saveBatch endpoint.
        R<List<Object>> result = remoteEntityService.saveBatch(serviceName, entityName, rowArray.toString(), "inner");
        return result.parseResponseJson();
    }

    private void partialSave(JSONObject row, Map<String, Object> md, Object pIdValue) {
        // Single-row form used for child and many-to-one rows; the ids it collects are discarded.
        JSONArray array = new JSONArray(1);
        array.put(row);
        partialSave(array, md, pIdValue);
    }

    private List<Serializable> partialSave(JSONArray rowArray, Map<String, Object> md, Object pIdValue) {
        List<Serializable> result = new ArrayList<>(rowArray.length());
        rowArray.forEach(item -> {
            JSONObject row = (JSONObject) item;
            Object idValue = null;
            String idName = (String) md.get("idName");
            String idType = (String) md.get("idType");
            // Only the presence of the id key is checked here; its value decides between insert
            // and update below.
            if (row.has(idName)) {
                idValue = row.get(idName);
            }
            HashMap<String, Pair> columns = (HashMap<String, Pair>) md.get("columns");
            HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
            boolean isInsert = false;
            int affectedRows;
            if (idValue == null) { // 插入请求
                affectedRows = doInsert(row, md, pIdValue, idName, idType, columns);
            } else { // id有值,不一定是更新请求，需要看看id类型。
                // For any generator other than an assigned one, a supplied id means the row
                // already exists. Assigned ids are always supplied, so hasKeyRow queries the table
                // to tell a new row from an existing one.
                if (IDTypeEnum.toType((String) md.get("idGenerator")) != IDTypeEnum.ID_ASSIGNED) {
                    affectedRows = doUpdate(row, md, idValue, idType, columns);
                } else {
                    if (hasKeyRow((String) md.get("tableName"), (String) md.get("idColName"), idValue, idType)) {
                        affectedRows = doUpdate(row, md, idValue, idType, columns);
                    } else {
                        isInsert = true;
                        affectedRows = doInsert(row, md, pIdValue, idName, idType, columns);
                    }
                }
            }
            // Zero rows means the insert or update matched nothing, and the exception rolls back
            // the transaction. doUpdate returns -1 for a row that holds only one key, so such a
            // row passes this check without any SQL being run.
            if (affectedRows == 0) {
                throw new ServiceException("修改数据失败，返回的影响行数为:0，可能是以下原因之一：1.有其他业务同时修改该条数据导致触发hibernate乐观锁，请检索：hibernate乐观锁。2.update的条件表达式有误");
            }
            // Read back after the write because doInsert stores the generated or assigned id in
            // the row, for example the 32-character GUID or the sequence value.
            idValue = row.get(idName);
            // Only an insert of an assigned-id row sets isInsert; the id has already been captured
            // in idValue, so removing the key affects only the row object and the key loop below.
            if (isInsert) {
                row.remove(idName);
            }
            // 处理子列表
            Iterator<String> itr = row.keys();
            while (itr.hasNext()) {
                String attr = itr.next();
                if (!links.containsKey(attr) || !row.has(attr)) {
                    continue;
                }
                Pair pair = links.get(attr);
                Map<String, Object> cmd = META_MAP.get(pair.col);
                if (row.isNull(attr)) {
                    continue;
                }
                doSave(row, idValue, attr, cmd, pair.type);
            }
            // Ids are collected in input order, one per row, for the public partialSave to wrap.
            result.add((Serializable) idValue);
        });

        return result;
    }

    private void doSave(JSONObject row, Object idValue, String attr, Map<String, Object> cmd, String foreignKey) {
        // A JSONArray is a one-to-many list and each element is saved in turn; any other value is
        // cast to JSONObject and saved as a single one-to-one child.
        Object obj = row.get(attr);
        if (obj instanceof JSONArray) {
            JSONArray rows = row.getJSONArray(attr);
            for (int i = 0; i < rows.length(); i++) {
                // The foreign key is set before the child is saved so that the child's insert or
                // update can include it.
                linkParent(rows.getJSONObject(i), cmd, foreignKey, idValue);
                partialSave(rows.getJSONObject(i), cmd, idValue);
            }
        } else {
            linkParent((JSONObject) obj, cmd, foreignKey, idValue);
            partialSave((JSONObject) obj, cmd, idValue);
        }
    }

    /**
     * 一对多的子行未指明父行时，以父行的id作为外键值；一对一关联的外键即子表主键，不做处理
     */
    private void linkParent(JSONObject row, Map<String, Object> md, String foreignKey, Object pIdValue) {
        // row.isNull is true both for a missing key and for a JSON null. The value is stored under
        // the column name, and doInsert and doUpdate write only keys found in the child's columns
        // map, so it reaches the SQL when a property has that same name.
        if (!foreignKey.equals(md.get("idColName")) && row.isNull(foreignKey)) {
            row.put(foreignKey, pIdValue);
        }
    }

    private boolean hasKeyRow(String tableName, String idColName, Object idValue, String idType) {
        // Existence test for assigned ids: any returned row means true. The id is formatted by
        // normalizeValue according to idType, so string ids are quoted.
        return sessionPool.getSession().createSQLQuery("select 1 from " + tableName + " where " + idColName + "=" + normalizeValue(idValue, idType)).list().size() > 0;
    }

    private int doUpdate(JSONObject row, Map<String, Object> md, Object idValue, String idType, HashMap<String, Pair> columns) {
        // Counts every key in the row, including keys that are not columns; a row such as {"id":5}
        // produces no SQL and returns -1.
        if (row.keySet().size() == 1) {
            // 只有一个属性时不做更新
            return -1;
        }
        // Optimistic locking: the SET clause writes the next version from normalizeVer, and the
        // WHERE clause compares the version that was sent. For example, version 3 gives ver=4 ...
        // AND ver=3. If another save has already moved the row to 4, no rows match and partialSave
        // throws.
        Object verValue = null;
        String verName = (String) md.get("verName");
        String verType = (String) md.get("verType");
        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (verName != null) {
            sb.append(" ").append(md.get("verColName")).append("=").append(normalizeVer(verValue, verType)).append(", ");
        }
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            // Keys that are links, inverses or unknown are skipped, and so is the version, which
            // has already been set.
            if (!columns.containsKey(attr) || attr.equals(verName)) {
                continue;
            }
            Pair pair = columns.get(attr);
            // A JSON null becomes SQL null; every other value goes through normalizeValue using
            // the column's normalized type.
            sb.append(" ").append(pair.col).append("=").append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }
        // Empty only when the entity has no version and none of the row's keys is a column.
        if (sb.length() == 0) {
            LOGGER.error("提交的数据错误：" + row);
            throw new RuntimeException("提交的数据错误：" + row);
        }
        // Removes the trailing ", " left by the loop before the UPDATE prefix is inserted.
        sb.delete(sb.length() - 2, sb.length());
        sb.insert(0, "update " + md.get("tableName") + " set ");
        sb.append(" where ").append(md.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
        if (md.get("verName") != null) {
            sb.append(" and ").append(md.get("verColName")).append("=").append(normalizeValue(verValue, verType));
        }
        LOGGER.info("生成的更新sql: " + sb);
        // Runs through the session's native query rather than SqlAction, so it shares the session
        // that hasKeyRow and the subclass statements use.
        int affectedRow = SQLUpdate(sb.toString());

        // 处理继承子类
        if (md.containsKey("subclasses")) {
            HashMap<String, Pair> subclasses = (HashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                String dv = row.getString(p.col);
                if (!Arrays.asList(p.type.split(",")).contains(dv)) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                Map<String, Object> smd = META_MAP.get(sentity);
                String keyAttr = (String) smd.get("idName");
                HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                // Writes only the subclass's own columns that appear in the row; the identifier is
                // excluded and JSON nulls become SQL null.
                for (String attr : attrs.keySet()) {
                    if (attr.equals(keyAttr)) {
                        continue;
                    }
                    if (!row.has(attr)) {
                        continue;
                    }
                    p = attrs.get(attr);
                    buf.append(p.col).append("=").append(normalizeValue(row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                }
                // 没有子类自己的属性时不更新子表
                if (buf.length() > 0) {
                    buf.delete(buf.length() - 2, buf.length());
                    buf.insert(0, "update " + smd.get("tableName") + " set ");
                    // The subclass table row is found by the parent's id value, so both tables
                    // share one key.
                    buf.append(" where ").append(smd.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
                    LOGGER.info("生成的子更新sql: " + buf);
                    SQLUpdate(buf.toString());
                }

                // 处理子实体的关联表
                HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                Iterator<String> itrLink = row.keys();
                while (itrLink.hasNext()) {
                    String attr = itrLink.next();
                    if (pLinks.containsKey(attr)) {
                        continue; // 一定要排除那些在父表中已经处理过后了单子
                    }
                    if (!links.containsKey(attr) || !row.has(attr)) {
                        continue;
                    }
                    Pair pair = links.get(attr);
                    Map<String, Object> cmd = META_MAP.get(pair.col);
                    if (row.isNull(attr)) {
                        continue;
                    }
                    // Children of the subclass receive the parent row's id as their foreign-key
                    // value.
                    doSave(row, idValue, attr, cmd, pair.type);
                }
                break; // 根据只能够有一个子类成立处理。
            }
        }
        // 处理多对一反向关联
        handleInverses(row, md);
        return affectedRow;
    }

    private void handleInverses(JSONObject row, Map<String, Object> md) {
        // inverses maps each many-to-one property to its linked entity name. Only JSONObject
        // values are saved here; scalar values were already written as foreign-key column values
        // in doInsert.
        HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
        for (String inverse : inverses.keySet()) {
            if (row.isNull(inverse)) {
                continue;
            }
            Object arow = row.get(inverse);
            if (arow instanceof JSONObject) {
                Map<String, Object> amd = META_MAP.get(inverses.get(inverse));
                partialSave((JSONObject) arow, amd, null);
            }
        }
    }

    /**
     * Builds one INSERT from the row's column keys, then adds the version, the id according to the
     * generator, and the many-to-one foreign keys. It runs the statement, writes the matching
     * subclass row and its children, and saves many-to-one objects. The id ends up stored in the
     * row for later steps.
     */
    private int doInsert(JSONObject row, Map<String, Object> md, Object pIdValue, String idName, String idType, HashMap<String, Pair> columns) {
        Object verValue = null;
        String verName = (String) md.get("verName");
        String verType =(String) md.get("verType");
        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }
        String idColName = (String) md.get("idColName");
        StringBuilder sbCols = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        if (verName != null) {
            sbCols.append(md.get("verColName")).append(", ");
            // A new row gets version 1 when none is sent, or the sent value plus one, or the
            // current time for time-typed versions.
            sbValues.append(normalizeVer(verValue, verType)).append(", ");
        }
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (!columns.containsKey(attr) || attr.equals(verName)) {
                continue;
            }
            Pair pair = columns.get(attr);
            sbCols.append(pair.col).append(", ");
            sbValues.append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }
        String idStrategy = (String) md.get("idGenerator");
        IDTypeEnum idTypeEnum = IDTypeEnum.toType(idStrategy);
        // GUID: a random UUID without dashes, quoted. Sequence: nextval is fetched before the
        // insert and left unquoted. Assigned: the row's own id. Foreign: the parent's id. Any
        // other type, including auto, leaves the id column out so the database assigns it.
        switch (idTypeEnum) {
            case ID_GUID:
                sbCols.append(idColName).append(", ");
                String aid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(aid).append("', ");
                row.put(idName, aid);
                break;
            case ID_SEQ:
                sbCols.append(idColName).append(", ");
                // Fetched with a separate query, so the value is consumed even if the insert later
                // fails.
                aid = getLastSeqId((String) md.get("sequence"));
                sbValues.append(aid).append(", ");
                row.put(idName, aid);
                break;
            case ID_ASSIGNED:
                sbCols.append(idColName).append(", ");
                aid = normalizeValue(row.get(idName), idType);
                sbValues.append(aid).append(", ");
                row.put(idName, row.get(idName));
                break;
            case ID_FOREIGNER:
                sbCols.append(idColName).append(", ");
                aid = normalizeValue(pIdValue, idType);
                sbValues.append(aid).append(", ");
                // For a top-level row pIdValue is null, so normalizeValue writes null into the id
                // column.
                row.put(idName, pIdValue);
                break;
            default:
                break;
        }

        // 处理多对一反向关联的外键列
        if (md.containsKey("inverses")) {
            HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
            HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");
            for (String inverse : inverses.keySet()) {
                if (row.isNull(inverse)) {
                    continue;
                }
                Object arow = row.get(inverse);
                if (arow instanceof JSONObject) {
                    JSONObject json = (JSONObject) arow;
                    Pair pair = inversesid.get(inverse);
                    String linkedIdName = (String) META_MAP.get(inverses.get(inverse)).get("idName");
                    // 新的关联对象还没有id，外键列不插入
                    if (!json.isNull(linkedIdName)) {
                        sbCols.append(pair.col).append(", ");
                        sbValues.append(normalizeValue(json.get(linkedIdName), pair.type)).append(", ");
                    }
                } else {
                    Pair pair = inversesid.get(inverse);
                    sbCols.append(pair.col).append(", ");
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
            }
        }
        // Assumes at least one column was appended; deleting two characters from an empty builder
        // would throw StringIndexOutOfBoundsException.
        sbCols.delete(sbCols.length() - 2, sbCols.length());
        sbCols.insert(0, "insert into " + md.get("tableName") + " (");
        sbValues.delete(sbValues.length() - 2, sbValues.length());
        sbCols.append(") values (");
        sbCols.append(sbValues);
        sbCols.append(")");
        LOGGER.info("生成的插入sql；" + sbCols);
        int affectedRows;
        // Auto ids need the generated key, so the statement runs over plain JDBC. The returned
        // Pair holds the affected-row count in col and the key in type; a key of 42 is stored in
        // the row as the string "42".
        if (idTypeEnum == IDTypeEnum.ID_AUTO) {
            Pair pair;
            try {
                pair = rawJdbcUpdate(sbCols.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            row.put(idName, pair.type);
            affectedRows = Integer.parseInt(pair.col);
        } else {
            affectedRows = SQLUpdate(sbCols.toString());
        }

        // 处理继承子类
        if (md.containsKey("subclasses")) {
            HashMap<String, Pair> subclasses = (HashMap<String, Pair>) md.get("subclasses");
            for (String sentity : subclasses.keySet()) {
                Pair p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    break;
                }
                String dv = row.getString(p.col);
                if (!Arrays.asList(p.type.split(",")).contains(dv)) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                StringBuilder vals = new StringBuilder();
                Map<String, Object> smd = META_MAP.get(sentity);
                String keyCol = (String) smd.get("idColName");
                buf.append(keyCol).append(", ");
                // The parent's id is in the row by this point, either sent by the caller or
                // written by the generator switch or the auto-key branch above.
                vals.append(normalizeValue(row.get(idName), idType)).append(", ");
                HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd.get("columns");
                for (String attr : attrs.keySet()) {
                    if (!row.has(attr)) {
                        continue;
                    }
                    p = attrs.get(attr);
                    buf.append(p.col).append(", ");
                    vals.append(normalizeValue(row.isNull(attr) ? null : row.get(attr), p.type)).append(", ");
                }
                if (smd.containsKey("inverseid")) {
                    HashMap<String, Pair> lookup = (HashMap<String, Pair>) smd.get("inverseid");
                    for (String property : lookup.keySet()) {
                        if (!row.has(property)) {
                            continue;
                        }
                        if (row.isNull(property)) {
                            continue;
                        }
                        Object obj = row.get(property);
                        Pair pair = lookup.get(property);
                        if (obj instanceof JSONObject) {
                            JSONObject record = (JSONObject) obj;
                            // The linked entity name comes from the subclass's inverses map, and
                            // that entity's idName locates the id inside the nested object.
                            String linkedIdName = (String) META_MAP.get(((HashMap<String, String>) smd.get("inverses")).get(property)).get("idName");
                            if (record.has(linkedIdName) && !record.isNull(linkedIdName)) {
                                buf.append(pair.col).append(", ");
                                vals.append(normalizeValue(record.get(linkedIdName), pair.type)).append(", ");
                            }
                        } else {
                            buf.append(pair.col).append(", ");
                            vals.append(normalizeValue(row.get(property), pair.type)).append(", ");
                        }
                    }
                }
                // buf always contains at least the key column, so trimming the trailing separator
                // cannot underflow here.
                buf.delete(buf.length() - 2, buf.length());
                vals.delete(vals.length() - 2, vals.length());
                buf.insert(0, "insert into " + smd.get("tableName") + " (");
                buf.append(") values (");
                buf.append(vals);
                buf.append(")");
                LOGGER.info("生成的子插入sql: " + buf);
                SQLUpdate(buf.toString());

                // 处理子实体的关联表
                HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                Iterator<String> itrLink = row.keys();
                while (itrLink.hasNext()) {
                    String attr = itrLink.next();
                    if (pLinks.containsKey(attr)) {
                        continue; // 一定要排除那些在父表中已经处理过后了单子
                    }
                    if (!links.containsKey(attr) || !row.has(attr)) {
                        continue;
                    }
                    Pair pair = links.get(attr);
                    Map<String, Object> cmd = META_MAP.get(pair.col);
                    if (row.isNull(attr)) {
                        continue;
                    }
                    // The id is read from the row because, for inserts, it may have been generated
                    // just above.
                    doSave(row, row.get(idName), attr, cmd, pair.type);
                }
                break; // 根据只能够有一个子类成立处理。
            }
        }
        // 处理多对一反向关联
        handleInverses(row, md);
        return affectedRows;
    }

    /**
     * Borrows the connection from the current Hibernate session and closes only the result set and
     * the statement, leaving the connection to the session. With zero affected rows, type stays ""
     * and col is "0", which makes partialSave throw.
     */
    private Pair rawJdbcUpdate(String sql) throws Exception {
        // JDBC help methods
        Pair pair = new Pair("", "");
        Connection con = ((SessionImpl) sessionPool.getSession()).connection();
        PreparedStatement statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        ResultSet rs = null;
        try {
            int affectedRows = statement.executeUpdate();
            pair.col = "" + affectedRows;
            if (affectedRows == 0) {
                return pair;
            }
            rs = statement.getGeneratedKeys();
            if (rs.next()) {
                pair.type = "" + rs.getLong(1);
            } else {
                throw new Exception("得到插入记录id失败。");
            }
            return pair;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns the affected-row count reported by the native query.
     */
    private int SQLUpdate(String sql) {
        NativeQuery<?> query = sessionPool.getSession().createNativeQuery(sql);
        return query.executeUpdate();
    }

    /**
     * Returns the first value of the first result row as text; an empty result throws
     * IndexOutOfBoundsException.
     */
    private String query(String sql) {
        NativeQuery<?> query = sessionPool.getSession().createNativeQuery(sql);
        return "" + query.list().get(0);
    }

    private String getLastSeqId(String seq) {
        // Uses the NEXTVAL ... FROM DUAL form with the rendered physical sequence name; for
        // sequence S_ORDER the query is select S_ORDER.nextval newid from dual.
        return query("select " + seq + ".nextval newid from dual");
    }

    /**
     * A time-typed version is always set to the current time: Oracle uses current_timestamp and
     * other dialects use the JVM clock formatted as yyyy-MM-dd HH:mm:ss. Any other version is
     * treated as an integer, so null gives 1, "3" gives 4, and non-integer text throws
     * NumberFormatException.
     */
    private String normalizeVer(Object verValue, String verType) {
        DialectTypeEnum dialectType = EntityService.getDialectType();
        if (ColumnTypeEnum.toType(verType) == ColumnTypeEnum.COL_TIME) {
            if (dialectType == DialectTypeEnum.DIALECT_ORACLE) {
                return "current_timestamp";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "'" + sdf.format(new Date()) + "'";
        }

        if (verValue == null) {
            return "1";
        }
        return "" + (Integer.parseInt("" + verValue) + 1);
    }

    /**
     * Turns a JSON value into a SQL literal for the given normalized type. A null value returns
     * "null" before the dialect is looked up. For strings, quotes are doubled, so O'Brien becomes
     * 'O''Brien'. Dates and times are quoted text, or are wrapped in TO_DATE or TO_TIMESTAMP on
     * Oracle. Unknown types throw ServiceException.
     */
    private String normalizeValue(Object value, String valType) {
        if (value == null) {
            return "null";
        }
        String returnValue;
        ColumnTypeEnum columnTypeEnum = ColumnTypeEnum.toType(valType);
        DialectTypeEnum dialectType = EntityService.getDialectType();
        switch (columnTypeEnum) {
            case COL_STRING:
                returnValue = "'" + String.valueOf(value).replace("'", "''") + "'";
                break;
            case COL_NUMBER:
                // An empty string in a numeric column is stored as null. Other values are rebuilt
                // through BigDecimal, so "1E3" becomes 1000 and "abc" throws ServiceException.
                if ("".equals(value)) {
                    returnValue = "null";
                } else {
                    // 按数字重新生成，不是数字的值不进入SQL
                    try {
                        returnValue = new BigDecimal(String.valueOf(value)).toPlainString();
                    } catch (NumberFormatException e) {
                        throw new ServiceException("数值列的值不是数字：" + value);
                    }
                }
                break;
            case COL_BOOLEAN:
                if (dialectType == DialectTypeEnum.DIALECT_ORACLE) {
                    // On Oracle the value must be a Boolean for the cast, giving 'Y' or 'N'.
                    // Elsewhere, Byte and Integer values are used as they are, and other values
                    // are cast to boolean, giving 1 or 0.
                    returnValue = "'" + ((boolean)value ? "Y" : "N") + "'";
                } else {
                    if (value instanceof Byte) {
                        returnValue = value.toString();
                    } else if (value instanceof Integer) {
                        returnValue = value.toString();
                    } else {
                        returnValue = ((boolean)value ? "1" : "0");
                    }
                }
                break;
            case COL_DATE:
                if (dialectType == DialectTypeEnum.DIALECT_ORACLE) {
                    // Keeps only the first ten characters, the YYYY-MM-DD part, so any time
                    // portion sent with a date is dropped.
                    returnValue = "TO_DATE(SUBSTR('" + String.valueOf(value).replace("'", "''") + "', 1, 10), 'YYYY-MM-DD')";
                } else {
                    returnValue = "'" +  String.valueOf(value).replace("'", "''") + "'";
                }
                break;
            case COL_TIME:
                if (dialectType == DialectTypeEnum.DIALECT_ORACLE) {
                    returnValue = "TO_TIMESTAMP('" + String.valueOf(value).replace("'", "''") + "', 'YYYY-MM-DD HH24:MI:SS')";
                } else {
                    returnValue = "'" + String.valueOf(value).replace("'", "''") + "'";
                }
                break;
            default:
                throw new ServiceException("传递数据类型出错");
        }
        return returnValue;
    }

    /**
     * The order of the passes matters. All base entities must be in META_MAP before loadSubclass
     * looks up parents and before the many-to-one pass reads the linked entity's idType. A failure
     * in getMetaData is printed, and that entity is left out of the cache.
     */
    public void loadMetaData() {
        MetamodelImplementor metaModelImpl = sessionPool.getSessionFactory().getMetamodel();
        Map<String, EntityPersister> entityPersisterMap = metaModelImpl.entityPersisters();
        Collection<EntityPersister> persisters = entityPersisterMap.values();
        Map<String, ClassMetadata> map = new LinkedHashMap<>(persisters.size());
        for (EntityPersister ep: persisters) {
            AbstractEntityPersister persister = (AbstractEntityPersister) ep;
            map.put(persister.getEntityName(), persister);
        }

        for (String entityName : map.keySet()) {
            try {
                getMetaData(entityName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SAXReader reader = new SAXReader();
        // Reads a subclass.xml at the resource root first. Each configured module is then tried at
        // /module/subclass.xml, with a callback that logs when that module has none.
        IOTools.getStream("subclass.xml", stream -> loadSubclass(reader, stream));
        Map<String, Map<String, String>> maps = getSubClassMap();
        for (String moduleName : maps.keySet()) {
            // An empty module name adds no prefix, so "" gives /subclass.xml while "abc" gives
            // /abc/subclass.xml.
            if (!"".equals(moduleName)) {
                moduleName = moduleName + "/";
            }
            String finalModuleName = moduleName;
            IOTools.getStream("/" + finalModuleName + "subclass.xml", stream -> loadSubclass(reader, stream),
                    notFindPath -> LOGGER.info(finalModuleName + "模块下无subclass.xml文件"));
        }

        for (String entityName : map.keySet()) {
            try {
                // Entities that getMetaData skipped have no entry and only get a warning. Every
                // cached entity receives fresh inverses and inverseid maps here, which
                // handleInverses and doInsert rely on.
                Map<String, Object> hash = META_MAP.get(entityName);
                if (hash != null) {
                    ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);
                    HashMap<String, String> inverses = new HashMap<>(16);
                    hash.put("inverses", inverses);
                    HashMap<String, Pair> inverseMap = new HashMap<>(16);
                    hash.put("inverseid", inverseMap);
                    for (String property : cmd.getPropertyNames()) {
                        Type type = cmd.getPropertyType(property);
                        if (type instanceof ManyToOneType) {
                            ManyToOneType manyToOne = (ManyToOneType) type;
                            String linkedEntity = manyToOne.getAssociatedEntityName();
                            if (!META_MAP.containsKey(linkedEntity)) {
                                LOGGER.warn("未处理【" + entityName + "】到【" + linkedEntity + "】的多对一关系，关联实体没有映射信息");
                                continue;
                            }
                            // The first column of the many-to-one property is the foreign key. It
                            // is paired with the linked entity's idType so the key is formatted
                            // like the linked id, for example quoted for string ids.
                            String colName = ((AbstractEntityPersister) cmd).getPropertyColumnNames(property)[0];
                            inverses.put(property, linkedEntity);
                            inverseMap.put(property, new Pair(colName, (String) META_MAP.get(linkedEntity).get("idType")));
                        }
                    }
                } else {
                    LOGGER.warn("未处理【" + entityName + "】的反向多对一关系，可能含有不支持的映射结构");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each <entity> element must carry name, parentEntity, discProperty and discriminator
     * attributes; a missing one makes attribute(...) return null and the getValue call fail.
     * Entries whose parent is not cached are ignored. A parse error is rethrown as a
     * RuntimeException.
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        try {
            Document document = reader.read(input);
            Element root = document.getRootElement();
            for (Iterator<Element> it = root.elementIterator("entity"); it.hasNext(); ) {
                Element elm = it.next();
                String entityName = elm.attribute("name").getValue();
                String parentEntity = elm.attribute("parentEntity").getValue();
                String discProperty = elm.attribute("discProperty").getValue();
                String discriminator = elm.attribute("discriminator").getValue();
                if (META_MAP.containsKey(parentEntity)) {
                    Map<String, Object> em = META_MAP.get(parentEntity);
                    HashMap<String, Pair> subclasses;
                    if (em.containsKey("subclasses")) {
                        subclasses = (HashMap<String, Pair>) em.get("subclasses");
                    } else {
                        subclasses = new HashMap<>(1);
                        em.put("subclasses", subclasses);
                    }
                    // Later files overwrite an entry with the same subclass name; discriminator
                    // may list several values separated by commas.
                    subclasses.put(entityName, new Pair(discProperty, discriminator));
                    SUBCLASS_PARENT_MAP.put(entityName, parentEntity);
                }
            }
        } catch (DocumentException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps lowercased Hibernate type names onto ColumnTypeEnum values: both timestamp and time map
     * to COL_TIME, yes_no maps to COL_BOOLEAN, and every numeric name listed maps to COL_NUMBER.
     * Any unlisted name gets COL_NOT_SUPPORTED's value.
     */
    private String normalizeType(String type) {
        String value;
        switch (type.toLowerCase()) {
            case "string":
                value = ColumnTypeEnum.COL_STRING.getValue();
                break;
            case "date":
                value = ColumnTypeEnum.COL_DATE.getValue();
                break;
            case "time":
            case "timestamp":
                value = ColumnTypeEnum.COL_TIME.getValue();
                break;
            case "boolean":
            case "yes_no":
                value = ColumnTypeEnum.COL_BOOLEAN.getValue();
                break;
            case "integer":
            case "double":
            case "big_decimal":
            case "big_integer":
                value = ColumnTypeEnum.COL_NUMBER.getValue();
                break;
            default:
                value = ColumnTypeEnum.COL_NOT_SUPPORTED.getValue();
                break;
        }

        return value;
    }

    /**
     * Builds one entity's metadata and caches it only at the end, so an entity that stops early or
     * throws leaves no partial entry. Only the first column of each mapped property is recorded.
     */
    private void getMetaData(String entityName) throws Exception {
        if (META_MAP.containsKey(entityName)) { // 已加载过的实体不再处理
            return;
        }
        Map<String, Object> map = new HashMap<>(12);
        map.put("entityName", entityName);
        ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);
        AbstractEntityPersister persister = (AbstractEntityPersister) cmd;
        map.put("tableName", persister.getTableName());
        String attr = cmd.getIdentifierPropertyName();
        // Entities without a single identifier property are skipped with a warning and are never
        // cached.
        if (attr == null) {
            LOGGER.warn("停止处理【" + entityName + "】的映射，可能含有不支持的映射结构");
            return;
        }
        map.put("idName", attr);
        map.put("idColName", persister.getPropertyColumnNames(attr)[0]);
        String idType = normalizeType(cmd.getIdentifierType().getName());
        map.put("idType", idType);
        IdentifierGenerator identifierGenerator = persister.getIdentifierGenerator();
        // The Hibernate generator class chooses how doInsert supplies the id; any generator not
        // listed throws, and loadMetaData catches and prints the error.
        if (identifierGenerator instanceof GUIDGenerator
                || identifierGenerator instanceof UUIDGenerator
                || identifierGenerator instanceof UUIDHexGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_GUID.getValue());
        } else if (identifierGenerator instanceof SequenceStyleGenerator) {
            SequenceStyleGenerator sequenceGenerator = (SequenceStyleGenerator) identifierGenerator;
            // The rendered physical name is what getLastSeqId later places in front of .nextval.
            String name = sequenceGenerator.getDatabaseStructure().getPhysicalName().render();
            map.put("sequence", name);
            map.put("idGenerator", IDTypeEnum.ID_SEQ.getValue());
        } else if (identifierGenerator instanceof IdentityGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_AUTO.getValue());
        } else if (identifierGenerator instanceof Assigned) {
            map.put("idGenerator", IDTypeEnum.ID_ASSIGNED.getValue());
        } else if (identifierGenerator instanceof ForeignGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_FOREIGNER.getValue());
        } else {
            throw new Exception("Unsupported id generator strategy:" + identifierGenerator.getClass().getName());
        }
        if (cmd.isVersioned()) {
            // getVersionProperty returns an index into getPropertyNames, which is how the version
            // property's name is found.
            attr = cmd.getPropertyNames()[cmd.getVersionProperty()];
            map.put("verName", attr);
            map.put("verColName", persister.getPropertyColumnNames(attr)[0]);
            map.put("verType", normalizeType(cmd.getPropertyType(attr).getName()));
        }
        HashMap<String, Pair> columns = new HashMap<>(1);
        map.put("columns", columns);
        HashMap<String, Pair> links = new HashMap<>(1);
        map.put("links", links);
        HashMap<String, Pair> onetoone = new HashMap<>(1);
        map.put("onetoone", onetoone);
        HashMap<String, Pair> onetomany = new HashMap<>(1);
        map.put("onetomany", onetomany);

        for (String property : cmd.getPropertyNames()) {
            Type type = cmd.getPropertyType(property);
            // Collections and one-to-one associations become links, each also recorded in
            // onetomany or onetoone. Many-to-one properties are skipped here and handled by the
            // inverse pass of loadMetaData. All other properties become columns.
            if (type instanceof CollectionType || type instanceof OneToOneType) {
                SessionFactoryImplementor sf = sessionPool.getSessionFactory();
                Joinable joinable;
                String linkEntity;
                if (type instanceof CollectionType) {
                    CollectionType collectionType = (CollectionType) type;
                    joinable = collectionType.getAssociatedJoinable(sf);
                    linkEntity = collectionType.getAssociatedEntityName(sf);
                } else {
                    OneToOneType oneToOneType = (OneToOneType) type;
                    joinable = oneToOneType.getAssociatedJoinable(sf);
                    linkEntity = oneToOneType.getAssociatedEntityName(sf);
                }
                // The first key column of the associated persister is the foreign key that
                // linkParent fills in the child rows.
                String foreignKey = joinable.getKeyColumnNames()[0];
                String link;
                if (type instanceof OneToOneType) {
                    link = property;
                } else {
                    // A collection persister's name is its role, made of the entity name, a dot
                    // and the property; for role Order.items on entity Order, this gives items.
                    link = joinable.getName().substring(entityName.length() + 1);
                }
                // The Pair holds the linked entity name in col and the foreign-key column in type,
                // which is why partialSave reads META_MAP.get(pair.col).
                links.put(link, new Pair(linkEntity, foreignKey));
                if (type instanceof CollectionType) {
                    onetomany.put(link, new Pair(linkEntity, foreignKey));
                } else {
                    onetoone.put(link, new Pair(linkEntity, foreignKey));
                }
            } else if (type instanceof ManyToOneType) {
                continue;
            } else {
                String columnName = persister.getPropertyColumnNames(property)[0];
                columns.put(property, new Pair(columnName, normalizeType(type.getName())));
            }
        }
        META_MAP.put(entityName, map);
    }

    /**
     * Copies through a Java serialization round trip, so every object reachable from value must be
     * Serializable. The result is a separate object graph, and changes to it do not reach the
     * cached original.
     */
    public <T extends Serializable> T deepClone(T value) throws Exception {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(value);
        out.flush();
        ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
        return (T) value.getClass().cast(input.readObject());
    }

    /**
     * Merges a subclass's own metadata into the cloned parent metadata: links, subclass entries,
     * inverses and inverse foreign keys. For keys present in both, the subclass's entry replaces
     * the parent's. Pair values are deep-cloned, and the inverse entity names are plain strings
     * copied as they are.
     */
    private void enhanceMetaData(Map<String,Object> pmd, String entityName) throws Exception {
        Map<String, Object> md = META_MAP.get(entityName);
        HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
        HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
        for (String key : links.keySet()) {
            plinks.put(key, deepClone(links.get(key)));
        }
        HashMap<String, Pair> sub;
        if (md.containsKey("subclasses")) {
            sub = (HashMap<String, Pair>) md.get("subclasses");
        } else {
            sub = new HashMap<>(0);
        }
        HashMap<String, Pair> psub;
        if (pmd.containsKey("subclasses")) {
            psub = (HashMap<String, Pair>) pmd.get("subclasses");
        } else {
            psub = new HashMap<>(sub.size());
        }
        for (String key : sub.keySet()) {
            psub.put(key, deepClone(sub.get(key)));
        }
        HashMap<String, String> inv = (HashMap<String, String>) md.get("inverses");
        HashMap<String, String> pinv = (HashMap<String, String>) pmd.get("inverses");
        for (String key : inv.keySet()) {
            pinv.put(key, inv.get(key));
        }

        HashMap<String, Pair> invid;
        if (md.containsKey("inverseid")) {
            invid = (HashMap<String, Pair>) md.get("inverseid");
        } else {
            invid = new HashMap<>(0);
        }
        HashMap<String, Pair> pinvid;
        if (pmd.containsKey("inverseid")) {
            pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
        } else {
            pinvid = new HashMap<>(invid.size());
        }
        for (String key : invid.keySet()) {
            pinvid.put(key, deepClone(invid.get(key)));
        }
    }

    @Override
    public void useStandardTransformer() {
        // Delegates to SqlAction, so the transformer switch applies to the queries this class runs
        // through sqlAction.
        this.sqlAction.useStandardTransformer();
    }
    // endregion
}
