/*
 * Boots the whole application on a random port for subclasses and, before each test method, reruns
 * the schema scripts, so every test starts from freshly rebuilt tables on both data sources.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.config.DynamicDataSourceConfig;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 测试基类：启动整个应用，每个测试前重建两个数据源中的测试表
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AbstractRestfulTest {

    @Autowired
    protected DynamicDataSourceConfig dataSourceConfig;

    @BeforeEach
    void loadSchema() {
        // List order matters: index 0 gets schema.sql and index 1 gets schema-second.sql.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSourceConfig.getDataSourceList().get(0));
        new ResourceDatabasePopulator(new ClassPathResource("schema-second.sql")).execute(dataSourceConfig.getDataSourceList().get(1));
    }
}
