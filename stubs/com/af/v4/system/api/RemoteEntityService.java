package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.restful.service.EntityService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 替身：代替af-system的远程实体调用接口。此处没有服务注册中心，被调用的服务由本应用自己的EntityService应答
 */
@Service
public class RemoteEntityService {

    private final EntityService entityService;

    public RemoteEntityService(@Lazy EntityService entityService) {
        this.entityService = entityService;
    }

    public R<Map<String, Object>> deleteById(String serviceName, String entityName, String id, String source) {
        return R.ok(Map.of("rows", entityService.delete(entityName, id)));
    }

    public R<Map<String, Object>> deleteAllByIds(String serviceName, String entityName, String params, String source) {
        JSONArray ids = new JSONObject(params).getJSONArray("ids");
        return R.ok(Map.of("rows", entityService.deleteAllByIds(entityName, ids)));
    }

    public R<List<Object>> findAllByIds(String serviceName, String entityName, String params, String source) {
        JSONObject json = new JSONObject(params);
        return R.ok(entityService.findAllByIds(json.optString("columns", "*"), entityName, json.getJSONArray("ids")).toList());
    }

    public R<Map<String, Object>> getCount(String serviceName, String entityName, String source) {
        return R.ok(Map.of("count", entityService.getCount(entityName)));
    }

    public R<List<Object>> findAll(String serviceName, String entityName, String params, String source) {
        return R.ok(entityService.findAll(new JSONObject(params).optString("columns", "*"), entityName).toList());
    }

    public R<Map<String, Object>> getById(String serviceName, String entityName, String id, String params, String source) {
        JSONObject row = entityService.getById(new JSONObject(params).optString("columns", "*"), entityName, id);
        return R.ok(row == null ? null : row.toMap());
    }

    public R<Map<String, Object>> save(String serviceName, String entityName, String row, String source) {
        try {
            return R.ok(entityService.partialSave(entityName, new JSONObject(row)).toMap());
        } catch (Exception e) {
            throw e instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException(e);
        }
    }

    public R<List<Object>> saveBatch(String serviceName, String entityName, String rows, String source) {
        try {
            return R.ok(entityService.partialSave(entityName, new JSONArray(rows)).toList());
        } catch (Exception e) {
            throw e instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException(e);
        }
    }
}
