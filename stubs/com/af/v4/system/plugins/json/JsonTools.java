package com.af.v4.system.plugins.json;

import com.af.v4.system.plugins.io.IOTools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 替身：代替af-system插件模块的JSON工具
 */
public class JsonTools {

    /**
     * 读取类路径上的JSON文件
     */
    public static JSONObject readJsonFile(String path) {
        JSONObject[] result = new JSONObject[1];
        IOTools.getStream(path, stream -> {
            try {
                result[0] = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return result[0];
    }
}
