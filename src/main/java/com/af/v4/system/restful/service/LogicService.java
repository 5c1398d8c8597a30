/*
 * Runs named Logic scripts either locally or on a remote service. A local call resolves the name
 * to an alias and path via LogicMapper and loads the source through ResourceMapper. It builds the
 * script variables from plugin values plus this service and its data helpers, then runs the
 * expression in the current transaction. When the logic declares a data source, it first switches
 * DynamicDataSource and runs through LogicNewTranService instead. runMain wraps run and turns
 * every failure into a ServiceException, and remoteRun delegates to RemoteLogicService and times
 * the call.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.expression.exception.ExplicitException;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.mapper.AbstractResourceMapper;
import com.af.v4.system.restful.mapper.LogicMapper;
import com.af.v4.system.restful.mapper.PluginMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;
import com.af.v4.system.restful.utils.ExceptionHelper;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {

    private final static Logger LOGGER = LogManager.getLogger(LogicService.class);

    private final SqlService sqlService;
    private final LogicNewTranService logicNewTranService;
    private final ResourceMapper resourceMapper;
    private final RedisService redisService;
    private final RemoteLogicService remoteLogicService;
    private final RemoteEntityService remoteEntityService;
    private final EntityService entityService;
    private final PluginMapper pluginMapper;
    private final LogicMapper logicMapper;

    public LogicService(SqlService sqlService, LogicNewTranService newLogicService, ResourceMapper resourceMapper, RedisService redisService,
                        RemoteLogicService remoteLogicService, RemoteEntityService remoteEntityService,
                        EntityService entityService, PluginMapper pluginMapper, LogicMapper logicMapper){
        this.sqlService = sqlService;
        this.logicNewTranService = newLogicService;
        this.resourceMapper = resourceMapper;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.remoteEntityService = remoteEntityService;
        this.entityService = entityService;
        this.pluginMapper = pluginMapper;
        this.logicMapper = logicMapper;
    }

    /**
     * 直接运行 Logic，可能导致不可预见的异常
     */
    public Object run(
        final String name,
        String text
    ) {
        JSONObject param = null;
        // text must be non-null; a body wrapped in angle brackets is passed on untouched under the
        // key xml.
        text = text.trim();
        // 客户端有可能传过来一个xml
        if(text.startsWith("<") && text.endsWith(">")){
            param = new JSONObject();
            param.put("xml", text);
        }else {
            // 处理传入该接口的JSON参数是直接的，还是传了个data嵌套的
            Object json = new JSONTokener(text).nextValue();
            if(json instanceof JSONObject){
                param = (JSONObject) json;
                // A non-null data object replaces the parameters, and the original body is
                // reparsed and stored as a string under standardData. For example,
                // {"data":{"id":1}} gives {"id":1,"standardData":"{\"data\":{\"id\":1}}"}.
                // Reparsing keeps standardData from containing itself. When data is not an object,
                // the outer object stays as the parameters.
                if(!param.isNull("data")){
                    Object dataParam = param.get("data");
                    if(dataParam instanceof JSONObject){
                        param = (JSONObject)dataParam;
                        param.put("standardData", new JSONObject(text).toString());
                    }
                }
            }else if(json instanceof JSONArray){
                param = new JSONObject();
                param.put("arr", json);
            }
        }
        return run(name, param);
    }

    public Object run(
        final String name,
        final JSONObject param
    ) {
        AbstractResourceMapper.CommonResource<String> commonResource = logicMapper.getValue(name);
        String path = commonResource.getPath();
        String alias = commonResource.getAlias();
        LOGGER.info(String.format("维护信息:开始执行Logic[%s]，参数：%s", alias, param));
        if (path == null) {
            throw new ServiceException("业务逻辑未找到: " + alias);
        }

        String source;
        try {
            source = resourceMapper.getString(ResourceType.LOGIC, alias, path);
        }catch (FileNotFoundException e){
            throw new ServiceException(path + ".文件无配置");
        }

        // Each plugin contributes its value entry under its own key, and Collectors.toMap rejects
        // null values, so every plugin needs a non-null value. The fixed variables are put
        // afterwards and win over plugins with the same name.
        Map<String, Object> params = pluginMapper
                .getAllMap()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, object -> object.getValue().get("value")));
        params.put("data", param);
        params.put("log", LOGGER);
        params.put("entity", entityService);
        params.put("remoteEntity", remoteEntityService);
        params.put("sql", sqlService);
        params.put("redis", redisService);
        params.put("logic", this);

        long begin = System.currentTimeMillis();
        try {
            Map<String, String> res = logicMapper.getRes(alias);
            String dataSource = res.get("dataSource");
            // The source is switched only when it differs from the current selection. Running
            // through the separate bean gives the expression its own transaction, opened after the
            // switch, instead of the caller's.
            if (dataSource != null) {
                LOGGER.info(String.format("维护信息:Logic[%s]使用数据源：%s", alias, dataSource));
                if (!Objects.equals(dataSource, DynamicDataSource.getDataSource())) {
                    DynamicDataSource.setDataSource(dataSource);
                }
                return logicNewTranService.runNewTranExpression(source, params);
            } else {
                // For a logic without dataSource, the selection is reset to null and the
                // expression runs in the current transaction.
                DynamicDataSource.setDataSource(null);
                return runExpression(source, params);
            }
        } finally {
            // The selection is cleared even when the expression throws. Durations of 8000 ms or
            // more log as error and 4000 to 7999 ms as warn, so a 5000 ms run warns.
            DynamicDataSource.clearDataSource();
            long end = System.currentTimeMillis();
            long time = end - begin;
            String engMessage = String.format("维护信息:执行Logic[%s]耗时:%s", alias, time);
            if (time >= 8_000L) {
                LOGGER.error(engMessage);
            } else if (time >= 4_000L) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.info(engMessage);
            }
        }
    }

    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

    /**
     * A null result becomes an empty string, and any exception is rethrown as a ServiceException
     * built below.
     */
    public Object runMain(String logicName, String values) {
        try {
            Object result = run(logicName, values);
            if (result != null) return result;
            return "";
        }catch (Exception ex) {
            throw buildServiceException(ex);
        }
    }

    /**
     * Picks the exception in this order: a ServiceException as is, then an ExplicitException
     * copied with its code and detail. Next it checks the target of a cause that is an
     * InvocationTargetException the same two ways; anything else gets a generic internal-error
     * message. The stack trace always goes to ExceptionLogService, whose result fills the detail
     * only when none was set.
     */
    private ServiceException buildServiceException(Exception ex) {
        ServiceException serviceException = null;
        if (ex instanceof ServiceException exception) {
            // 抛出框架级别异常
            serviceException = exception;
        }else if (ex instanceof ExplicitException explicit) {
            serviceException = new ServiceException(explicit.getMessage(), explicit.getCode());
            serviceException.setDetailMessage(explicit.getDetailMessage());
        }else {
            Throwable cause = ex.getCause();
            if (cause instanceof InvocationTargetException invocation) {
                if (invocation.getTargetException() instanceof ServiceException target){
                    serviceException = target;
                }else if (invocation.getTargetException() instanceof ExplicitException inner){
                    serviceException = new ServiceException(inner.getMessage(), inner.getCode());
                    serviceException.setDetailMessage(inner.getDetailMessage());
                }
            }
        }
        if (serviceException == null) {
            serviceException = new ServiceException();
            serviceException.setMessage("服务器内部错误");
        }
        // 将异常堆栈交给异常日志服务处理，异常没有详细信息时以结果作为详细信息
        String stack = ExceptionLogService.getErrorInfo(ExceptionHelper.stackToString(ex), ExceptionLogService.BusinessType.LOGIC);
        if (serviceException.getDetailMessage() == null) {
            serviceException.setDetailMessage(stack);
        }
        return serviceException;
    }

    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info(String.format("维护信息:开始远程调用%s的Logic[%s]，参数：%s", serviceName, logicName, params));
        long begin = System.currentTimeMillis();
        try {
            // The response is parsed into JSON inside the try, so the finally block still times
            // the call when the remote call or the parsing fails, using the same 4000 ms and 8000
            // ms thresholds as run.
            R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params,"inner");
            return logicResult.parseResponseJson();
        } finally {
            long end = System.currentTimeMillis();
            long time = end - begin;
            String engMessage = String.format("维护信息:远程调用Logic[%s]耗时:%s", logicName, time);
            if (time >= 8_000L) {
                LOGGER.error(engMessage);
            } else if (time >= 4_000L) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.info(engMessage);
            }
        }
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        // params must be non-null; it is serialised and sent as a string.
        return remoteRun(serviceName, logicName, params.toString());
    }
}
