/*
 * Loads Logic and SQL source text from a path and caches it per type under the alias. The static
 * mode decides whether fresh reads are stored, and the clear methods empty a cache so that the
 * next request reads the file again.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.plugins.io.IOTools;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 读取Logic/SQL文件的内容，按类型和别名缓存（调试模式下不缓存）
 */
@Component
public class ResourceMapper {

    private static final Map<String, String> LOGIC_CACHE = new ConcurrentHashMap<>();

    private static final Map<String, String> SQL_CACHE = new ConcurrentHashMap<>();

    public static CACHE_MODE mode = CACHE_MODE.NORMAL;

    public static void clearLogicCache() {
        LOGIC_CACHE.clear();
    }

    public static void clearSqlCache() {
        SQL_CACHE.clear();
    }

    public String getString(ResourceType type, String alias, String path) {
        // Any type other than LOGIC uses the SQL cache.
        Map<String, String> cache = type == ResourceType.LOGIC ? LOGIC_CACHE : SQL_CACHE;
        // The key is the alias alone, so a hit returns the stored text without looking at path.
        String source = cache.get(alias);
        if (source == null) {
            // A one-element array lets the callback hand back the text, because a lambda cannot
            // assign a local variable.
            String[] text = new String[1];
            IOTools.getStream(path, stream -> {
                try {
                    text[0] = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, notFound -> {
                // A missing file raises FileNotFoundException with the path in its message; read
                // errors surface as UncheckedIOException.
                throw new FileNotFoundException("资源文件" + path + "不存在", path);
            });
            source = text[0];
            // In DEBUG mode each call reads the file again. Two threads that miss at the same time
            // may both read, and the later put wins.
            if (mode != CACHE_MODE.DEBUG) {
                cache.put(alias, source);
            }
        }
        return source;
    }

    public enum CACHE_MODE {
        /**缓存模式**/
        NORMAL,
        /**调试模式：不缓存**/
        DEBUG
    }
}
