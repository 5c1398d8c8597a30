/*
 * Collects each module's logic.xml into a resource map under the key "logic", with the loading
 * itself left to the base mapper.
 */
package com.af.v4.system.restful.mapper;

import org.springframework.stereotype.Component;

/**
 * 业务逻辑注册表：各模块的logic.xml
 */
@Component
public class LogicMapper extends AbstractResourceMapper<String> {

    public LogicMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "logic.xml", "logic");
    }
}
