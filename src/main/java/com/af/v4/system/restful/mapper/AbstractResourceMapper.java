/*
 * Builds an alias-keyed registry from one XML file per module and turns the attributes of each
 * matching element into a resource map through toRes. Module folders come from ModuleMapper, and
 * path attributes are rewritten to include that folder. All loading happens in the constructor, so
 * later lookups only read the in-memory map.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.plugins.io.IOTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 业务资源注册表的基类：从每个模块目录（[path/]name/）读取注册文件，
 * 每个配置项以alias为键，path属性转为资源在类路径上的路径
 */
public abstract class AbstractResourceMapper<T> {

    /**
     * Maps each alias to its resource in first-registration order. A later module that uses the
     * same alias replaces the earlier value.
     */
    private final Map<String, Map<String, T>> map = new LinkedHashMap<>();

    protected AbstractResourceMapper(ModuleMapper moduleMapper, String fileName, String elementName) {
        SAXReader reader = new SAXReader();
        // Each module map supplies "name" and an optional "path". Path "apps" with name "order"
        // reads "apps/order/sql.xml", while a missing path reads "order/sql.xml".
        for (Map<String, String> module : moduleMapper.getMap().values()) {
            String path = module.get("path");
            String folder = (path == null ? "" : path + "/") + module.get("name") + "/";
            IOTools.getStream(folder + fileName, stream -> {
                try {
                    Iterator<Element> it = reader.read(stream).getRootElement().elementIterator(elementName);
                    while (it.hasNext()) {
                        Map<String, String> attributes = new HashMap<>();
                        for (Attribute attribute : it.next().attributes()) {
                            attributes.put(attribute.getName(), attribute.getValue());
                        }
                        if (attributes.containsKey("path")) {
                            // In that module, an item path "a.sql" becomes "apps/order/a.sql", so
                            // the stored path resolves without knowing the module.
                            attributes.put("path", folder + attributes.get("path"));
                        }
                        // toRes runs inside the superclass constructor, before a subclass's own
                        // fields are initialised, so overrides must not rely on them.
                        map.put(attributes.get("alias"), toRes(attributes));
                    }
                } catch (DocumentException e) {
                    throw new RuntimeException(folder + fileName + "解析失败", e);
                }
            });
        }
    }

    /**
     * 把配置项的属性转为资源信息
     */
    @SuppressWarnings("unchecked")
    protected Map<String, T> toRes(Map<String, String> attributes) {
        return (Map<String, T>) attributes;
    }

    /**
     * Never returns null: an unknown name yields a resource whose path is null.
     */
    public CommonResource<T> getValue(String name) {
        Map<String, T> res = map.get(name);
        return new CommonResource<>(name, res == null ? null : res.get("path"));
    }

    public Map<String, T> getRes(String alias) {
        return map.get(alias);
    }

    public Map<String, Map<String, T>> getAllMap() {
        return map;
    }

    public static class CommonResource<T> {

        private final String alias;

        private final T path;

        public CommonResource(String alias, T path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public T getPath() {
            return path;
        }
    }
}
