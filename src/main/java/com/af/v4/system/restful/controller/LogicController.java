/*
 * Exposes /logic/{logicName} over GET and POST. Each request is turned into a JSON string, the
 * named logic runs through LogicService, and the result is mapped onto the R response wrapper. GET
 * builds the JSON from query parameters. POST uses the body and wraps a non-object body together
 * with the request headers. runMain lets logic set response headers through a header/content
 * envelope and lifts status, data and msg into R. /clearall empties the logic and SQL caches held
 * by ResourceMapper.
 */
package com.af.v4.system.restful.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.service.LogicService;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/logic")
public class LogicController {

    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    @Log(title = "调用Logic(GET)", businessType = BusinessType.LOGIC)
    @GetMapping(value = "{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<Object> runGet(@PathVariable("logicName") String logicName, HttpServletResponse response,
                            HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Every parameter becomes an array of its values, even when it has only one: ?id=1&id=2
        // gives {"id":["1","2"]}, and ?id=1 gives {"id":["1"]}.
        JSONObject params = new JSONObject(parameterMap);
        String values = params.toString();
        return runMain(logicName, values, response);
    }


    /**
     * @param logicName 接口名称
     * @param values    参数JSON字符串，若不是JSON对象，则包含在{"str":字符串}中，并附带请求头数据，格式如"header":{"content-type":"text/html"}
     * @return 接口返回结果
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @PostMapping(value = "{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String values,
                         HttpServletResponse response, HttpServletRequest request) {
        values = getValues(values, request);
        return runMain(logicName, values, response);
    }

    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearall", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<String> clearAllCache() {
        // Both caches are cleared on every call; there is no way to clear just one.
        ResourceMapper.clearLogicCache();
        ResourceMapper.clearSqlCache();
        return R.ok("ok");
    }

    private String getValues(String values, HttpServletRequest request) {
        // Only the first character is checked, so a JSON array body or a body with leading
        // whitespace is wrapped too. For example, "abc" becomes {"str":"abc","header":{...}}, and
        // a repeated header keeps only the value getHeader returns.
        if (!values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("str", values);
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    header.put(headerName, request.getHeader(headerName));
                }
                paramJson.put("header", header);
            }
            values = paramJson.toString();
        }
        return values;
    }

    private R<Object> runMain(String logicName, String values, HttpServletResponse response) {
        Object runResult = logicService.runMain(logicName, values);
        // When the result has both "header" and "content", each header entry is written to the
        // response as a string, and "content" alone continues as the result.
        if (runResult instanceof JSONObject object) {
            if (object.has("header") && object.has("content")) {
                JSONObject paramHeader = object.getJSONObject("header");
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key, String.valueOf(paramHeader.get(key)));
                }
                runResult = object.get("content");
            }
        }
        Object result;
        // org.json types are converted to Map or List for serialization, other Maps and
        // Collections pass through unchanged, and any other value becomes {"value": its
        // toString()}.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>(1);
            objResult.put("value", runResult.toString());
            result = objResult;
        }
        // status must be an Integer because of the cast. For example, {"status":200,"data":x}
        // gives R.ok(x) and {"status":500,"msg":"err"} gives R.fail(500,"err"), while
        // {"status":200} without data falls through and the whole map is returned.
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            int status = (int) map.get("status");
            if (status == 200 && map.containsKey("data")) {
                return R.ok(map.get("data"));
            } else if (status != 200 && map.containsKey("msg")) {
                return R.fail(status, (String) map.get("msg"));
            }
        }
        return R.ok(result);
    }

}
