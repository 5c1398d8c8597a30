/*
 * Calls the /logic/{name} endpoint of the running application over HTTP and checks the wrapped
 * answers: results come back as code and data, errors as a non-2xx status with a message. Tests
 * cover body forms, response headers and status results, query parameters, plugins, branch
 * modules, module discovery from unusual class paths, per-logic data sources and the logic cache.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.mapper.ModuleMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * 通过HTTP调用/logic/{name}
 */
class LogicControllerTest extends AbstractRestfulTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Sends the body as given with the chosen content type and returns the raw response, so
     * headers and status stay visible.
     */
    private ResponseEntity<String> post(String logicName, String body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return rest.postForEntity("/logic/" + logicName, new HttpEntity<>(body, headers), String.class);
    }

    private JSONObject postJson(String logicName, String body) {
        return new JSONObject(post(logicName, body, MediaType.APPLICATION_JSON).getBody());
    }

    private JSONObject get(String url) {
        return new JSONObject(rest.getForObject(url, String.class));
    }

    @Test
    void postRunsLogicOnJsonBody() {
        JSONObject result = postJson("add", "{\"a\": 1, \"b\": 2}");
        assertEquals(200, result.getInt("code"));
        assertEquals(3, result.getJSONObject("data").getInt("sum"));
    }

    @Test
    void postBodyForms() {
        // A JSON body whose data field holds an object passes that object as the parameters, and
        // the whole raw body is added as standardData.
        JSONObject nested = postJson("echo", "{\"data\": {\"x\": 1}}").getJSONObject("data");
        assertEquals(1, nested.getInt("x"));
        assertEquals("{\"data\":{\"x\":1}}", nested.getString("standardData"));

        // A plain text body arrives as str, together with the request headers under header, with
        // lower-case names.
        JSONObject text = new JSONObject(post("echo", "hello", MediaType.TEXT_PLAIN).getBody()).getJSONObject("data");
        assertEquals("hello", text.getString("str"));
        assertEquals("text/plain", text.getJSONObject("header").getString("content-type"));
    }

    @Test
    void resultWithHeaderAndContentSetsResponseHeaders() {
        // A logic result carrying headers sets them on the HTTP response, and its content is
        // answered as data.
        ResponseEntity<String> response = post("header", "{\"name\": \"n\"}", MediaType.APPLICATION_JSON);
        assertEquals(List.of("yes"), response.getHeaders().get("X-Logic"));
        assertEquals("n", new JSONObject(response.getBody()).getJSONObject("data").getString("name"));
    }

    @Test
    void resultWithStatusAnswersDataOrFailure() {
        // With status 200 the value is answered as data; with 401 that code is answered with the
        // message 状态异常.
        JSONObject ok = postJson("status", "{\"status\": 200, \"value\": {\"k\": 1}}");
        assertEquals(200, ok.getInt("code"));
        assertEquals(1, ok.getJSONObject("data").getInt("k"));

        JSONObject fail = postJson("status", "{\"status\": 401, \"value\": 1}");
        assertEquals(401, fail.getInt("code"));
        assertEquals("状态异常", fail.getString("msg"));
    }

    @Test
    void getPassesQueryParameters() {
        // Query parameters reach the logic as arrays of strings, one entry per value.
        JSONObject data = get("/logic/echo?a=1&b=2").getJSONObject("data");
        assertEquals("1", data.getJSONArray("a").getString(0));
        assertEquals("2", data.getJSONArray("b").getString(0));
    }

    @Test
    void pluginIsBoundUnderItsAlias() {
        // The plugin doubles 21, and the value comes back as the string "42".
        assertEquals("42", postJson("plugin", "{\"n\": 21}").getJSONObject("data").getString("value"));
    }

    @Test
    void filialeModuleIsLoaded() {
        assertEquals("分公司x", postJson("branchHello", "{\"name\": \"x\"}").getJSONObject("data").getString("value"));
    }

    @Test
    void filialeFoldersAreFoundInPathsWithSpacesAndInJars(@TempDir Path dir) throws Exception {
        // The path holds a space and non-ASCII characters; the folder two levels above south
        // becomes the class path entry, and south is found although it holds no logic.xml.
        Path folder = Files.createDirectories(dir.resolve("安装 目录/filiale/south"));
        Path jar = dir.resolve("modules.jar");
        // The jar also gets explicit directory entries for filiale/ and filiale/north/, so the
        // folders exist as entries in their own right.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String entry : List.of("filiale/", "filiale/north/", "filiale/north/logic.xml")) {
                out.putNextEntry(new JarEntry(entry));
            }
        }
        for (Map.Entry<String, Path> source : Map.of("south", folder.getParent().getParent(), "north", jar).entrySet()) {
            try (IsolatedClassLoader loader = new IsolatedClassLoader(source.getValue().toUri().toURL())) {
                // ModuleMapper is loaded through the isolated loader and used by reflection,
                // because that class differs from the test's own ModuleMapper and could not be
                // cast to it.
                Object mapper = loader.loadClass(ModuleMapper.class.getName()).getConstructor().newInstance();
                Map<?, ?> modules = (Map<?, ?>) mapper.getClass().getMethod("getMap").invoke(mapper);
                // Each class path yields exactly one module, named after its folder under filiale.
                assertEquals(Set.of(source.getKey()), modules.keySet());
            }
        }
    }

    @Test
    void logicWithDataSourceRunsOnThatDataSource() {
        // readSecond runs on the second data source, whose table holds the row named second.
        JSONObject result = postJson("readSecond", "{}");
        assertEquals("second", result.getJSONArray("data").getJSONObject(0).getString("name"));
        // 其他Logic仍在默认数据源上运行（t_user只在默认库中）
        assertEquals(2, postJson("countUsers", "{\"minAge\": 40}").getJSONObject("data").getInt("value"));
    }

    @Test
    void clearAllRereadsChangedFiles() throws Exception {
        // The file is the copy on the test class path, so writing it changes what the application
        // reads.
        Path file = new ClassPathResource("testmod/logic/version.logic").getFile().toPath();
        String original = Files.readString(file);
        try {
            assertEquals("v1", postJson("version", "{}").getJSONObject("data").getString("value"));
            Files.writeString(file, "'v2'");
            // Still v1: the parsed logic is cached, so the edit is not seen.
            assertEquals("v1", postJson("version", "{}").getJSONObject("data").getString("value"));
            // /logic/clearall empties the cache and answers ok, so the next call reads v2.
            assertEquals("ok", get("/logic/clearall").getString("data"));
            assertEquals("v2", postJson("version", "{}").getJSONObject("data").getString("value"));

            // 调试模式下不缓存
            ResourceMapper.mode = ResourceMapper.CACHE_MODE.DEBUG;
            ResourceMapper.clearLogicCache();
            assertEquals("v2", postJson("version", "{}").getJSONObject("data").getString("value"));
            Files.writeString(file, "'v3'");
            // In DEBUG mode the edit to v3 is seen without clearing the cache.
            assertEquals("v3", postJson("version", "{}").getJSONObject("data").getString("value"));
        } finally {
            // mode is a static field shared by every test, which is why the finally block sets
            // NORMAL again, restores the file and clears the cache.
            ResourceMapper.mode = ResourceMapper.CACHE_MODE.NORMAL;
            Files.writeString(file, original);
            ResourceMapper.clearLogicCache();
        }
    }

    @Test
    void errorsAnswerTheirMessage() {
        // Each logic name maps to the exact expected message: unknown logic, a logic whose file is
        // missing, one that uses an unregistered SQL name, and one that throws its own message.
        Map<String, String> cases = Map.of(
                "nothere", "业务逻辑未找到: nothere",
                "missingFile", "testmod/logic/missing.logic.文件无配置",
                "failing", "sql语句未注册！unregistered",
                "throwing", "余额不足"
        );
        cases.forEach((logicName, message) -> {
            ResponseEntity<String> response = post(logicName, "{}", MediaType.APPLICATION_JSON);
            // Errors answer a non-2xx status and carry their text under message, not under msg as
            // in the status case.
            assertFalse(response.getStatusCode().is2xxSuccessful());
            assertEquals(message, new JSONObject(response.getBody()).getString("message"));
        });
    }
}
