package com.af.v4.system.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * 替身：代替af-system插件模块的IO工具，读取类路径资源（路径可以/开头）
 */
public class IOTools {

    private static InputStream open(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        return IOTools.class.getClassLoader().getResourceAsStream(name);
    }

    public static boolean hasResource(String path) {
        try (InputStream stream = open(path)) {
            return stream != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, notFound -> {
        });
    }

    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        try (InputStream stream = open(path)) {
            if (stream == null) {
                notFound.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
