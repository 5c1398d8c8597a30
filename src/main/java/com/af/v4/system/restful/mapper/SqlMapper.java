/*
 * Registers the sql elements from each module's sql.xml by alias, and reports the current data
 * source's database type as given by EntityService.
 */
package com.af.v4.system.restful.mapper;

import com.af.v4.system.restful.service.EntityService;

import org.springframework.stereotype.Component;

/**
 * SQL注册表：各模块的sql.xml
 */
@Component
public class SqlMapper extends AbstractResourceMapper<String> {

    public SqlMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "sql.xml", "sql");
    }

    /**
     * 当前数据源的数据库类型
     */
    public String getDialectType() {
        return EntityService.getDialectTypeStr();
    }
}
