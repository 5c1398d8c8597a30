/*
 * Builds, at construction, a registry of business modules keyed by module name, each entry a small
 * map holding name, path and, for declared modules, upload. It reads module.xml through IOTools
 * and lets the root mode attribute switch ResourceMapper into debug caching. It then adds one
 * entry per subdirectory of the /filiale/ classpath folder, before the module elements of the
 * file. The map is static, so constructing another instance replaces it for every holder, and
 * getMap hands out the live map itself.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.plugins.io.IOTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 用于存放项目中的各business的Module信息
 *
 */
@SuppressWarnings("unused")
@Component
public class ModuleMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);

    // 模块配置文件
    private static final String MODULE_FILE_NAME = "module.xml";

    private static final String MODULE_ELEMENT_NAME = "module";
    private static final String MODE_PROPERTY_NAME = "mode";
    private static final String DEBUG_MODE = "debug";

    /**
     * Insertion-ordered; a module.xml module with the same name as a filiale folder overwrites
     * that entry but keeps the folder's position.
     */
    private static Map<String, Map<String, String>> map;

    public ModuleMapper() {
        loadMap();
    }

    public Map<String, Map<String, String>> getMap() {
        return map;
    }

    private void loadMap() {
        map = new LinkedHashMap<>();
        // Parse errors are rethrown unchecked from the callback, and a missing file raises
        // ServiceException with the path that was tried, so construction fails in both cases.
        IOTools.getStream(MODULE_FILE_NAME
            , stream -> {
                try {
                    parseModule(stream);
                } catch (DocumentException e) {
                    throw new RuntimeException(e);
                }
            }
            , errorPath-> {
                throw new ServiceException("模块定义文件" + MODULE_FILE_NAME + "未找到，相关路径：" + errorPath);
            });
    }

    private void parseModule(InputStream stream) throws DocumentException {
        final SAXReader reader = new SAXReader();
        final Document document = reader.read(stream);
        final Element root = document.getRootElement();

        // 尝试从属性中获取模式，如果未定义则判断为非debug模式
        final String mode = root.attributeValue(MODE_PROPERTY_NAME);
        // Only the exact lowercase value debug enables it; an absent attribute or any other value
        // keeps caching on.
        if (mode != null && mode.equals(DEBUG_MODE)) {
            LOGGER.warn("检测到已在" + MODULE_FILE_NAME + "中开启调试模式(" + MODE_PROPERTY_NAME + "='" + DEBUG_MODE + "')，业务资源懒加载优化已关闭");
            LOGGER.warn("生产环境下建议关闭该模式，以避免每次访问业务资源所带来的不必要的IO消耗");
            ResourceMapper.mode = ResourceMapper.CACHE_MODE.DEBUG;
        } else {
            LOGGER.info("业务资源懒加载优化已开启，Logic/SQL缓存成功，可以通过rs/logic/clear强制清理缓存");
        }

        // Filiale entries are put first so that declared modules below can override them;
        // folder-derived entries never carry an upload key.
        URL url = ModuleMapper.class.getResource("/filiale/");
        if(url != null){
            for (String name : listDirectoryNames(url)){
                final Map<String, String> module = new HashMap<>(3);
                module.put("name", name);
                module.put("path", "filiale");
                map.put(name, module);
                LOGGER.info("分公司模块：[" + name + "]加载完成");
            }
        }

        final Iterator<Element> it = root.elementIterator(MODULE_ELEMENT_NAME);
        while (it.hasNext()) {
            final Element elm = it.next();
            // Every module element must have a name attribute; upload and path may be absent and
            // are then stored as null.
            final String name = elm.attribute("name").getValue();
            final String upload = elm.attributeValue("upload");
            final String path = elm.attributeValue("path");

            final Map<String, String> module = new HashMap<>(3);
            module.put("name", name);
            module.put("upload", upload);
            module.put("path", path);

            map.put(name, module);
            LOGGER.info("模块：[" + name + "]加载完成");
        }
    }

    /**
     * 列出目录下各子目录的名称，目录可以在文件系统中（路径可含空格、中文），也可以在jar包中
     */
    private Set<String> listDirectoryNames(URL url) {
        final Set<String> names = new TreeSet<>();
        try {
            final URLConnection connection = url.openConnection();
            // For a jar, the folder's entry name, e.g. filiale/, is the prefix, and entry
            // filiale/a/x.xml gives end at the slash after a, yielding a. Files directly in the
            // folder and the folder entry itself have no further slash, so only subfolder names
            // are kept; the TreeSet drops repeats and sorts them.
            if (connection instanceof JarURLConnection jarConnection) {
                final String prefix = jarConnection.getEntryName();
                final Enumeration<JarEntry> entries = jarConnection.getJarFile().entries();
                while (entries.hasMoreElements()) {
                    final String entryName = entries.nextElement().getName();
                    final int end = entryName.indexOf('/', prefix.length());
                    if (entryName.startsWith(prefix) && end > prefix.length()) {
                        names.add(entryName.substring(prefix.length(), end));
                    }
                }
            } else {
                // Going through toURI decodes escaped characters such as spaces in the path;
                // listFiles returns null when the path is not a readable directory, which leaves
                // the set empty.
                final File[] directoryList = new File(url.toURI()).listFiles(File::isDirectory);
                if (directoryList != null) {
                    for (File item : directoryList) {
                        names.add(item.getName());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return names;
    }
}
