/*
 * Registers the plugin elements from each module's plugins.xml. While loading, it creates one
 * instance of each plugin class and stores it under "value" beside the element's attributes.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 插件注册表：各模块的plugins.xml，value为插件类的实例
 */
@Component
public class PluginMapper extends AbstractResourceMapper<Object> {

    public PluginMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "plugins.xml", "plugin");
    }

    @Override
    protected Map<String, Object> toRes(Map<String, String> attributes) {
        Map<String, Object> res = new HashMap<>(attributes);
        String className = attributes.get("class");
        try {
            // The class needs an accessible no-argument constructor; any reflective failure fails
            // bean creation with a ServiceException naming the alias and the class.
            res.put("value", Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new ServiceException("插件[" + attributes.get("alias") + "]无法实例化：" + className);
        }
        return res;
    }
}
