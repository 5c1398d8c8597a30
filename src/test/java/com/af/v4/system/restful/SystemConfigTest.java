/*
 * Checks how SystemConfig reads its JSON configuration and the version alias kept in Redis, using
 * the Spring context set up by AbstractRestfulTest. The first test reads the static accessors
 * directly. The alias test writes to Redis through the injected template while another thread
 * waits for the value. The last two tests load SystemConfig.Hibernate and DynamicDataSourceConfig
 * through an IsolatedClassLoader rooted at a temporary directory, so their static state is
 * separate from the application's.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.config.DynamicDataSourceConfig;
import com.af.v4.system.restful.config.SystemConfig;
import com.alibaba.druid.pool.DruidDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * 系统配置：systemConfig.json与Redis中的版本别名
 */
class SystemConfigTest extends AbstractRestfulTest {

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Test
    void readsSystemConfigJson() {
        assertEquals("restful", SystemConfig.System.getWebAppName());
        assertEquals("/tmp/restfulRes", SystemConfig.Resources.getFileRootPath());
        // An extra path is the file root joined with the given name: "/tmp/restfulRes" and
        // "report" give "/tmp/restfulRes/report".
        assertEquals("/tmp/restfulRes/report", SystemConfig.Resources.getExtraPath("report"));
        assertEquals("org.hibernate.dialect.MariaDB103Dialect", SystemConfig.Hibernate.getDialect());
        assertEquals("classpath*:entity/*.hbm.xml", SystemConfig.Hibernate.getCfgLocations().getString("entity"));
        assertEquals("testmod", SystemConfig.Hibernate.getSubClassArray().getString(0));
    }

    @Test
    void versionAliasWaitsUntilSet() throws Exception {
        // Deleting the key first leaves getVersionAliasValue nothing to return, so it has to block
        // rather than answer with a value left from an earlier run.
        redisTemplate.delete(SystemConfig.VERSION_ALIAS_KEY);
        CompletableFuture<String> alias = CompletableFuture.supplyAsync(systemConfig::getVersionAliasValue);
        Thread.sleep(500);
        // After 500 ms the call must still be waiting. Once the key is set below, it has to finish
        // within 10 seconds with that value.
        assertFalse(alias.isDone());
        redisTemplate.opsForValue().set(SystemConfig.VERSION_ALIAS_KEY, SystemConfig.STANDARD_VERSION_VALUE);
        assertEquals("standard", alias.get(10, TimeUnit.SECONDS));
    }

    @Test
    void subclassIsOptional(@TempDir Path dir) throws Exception {
        // The hibernate section holds only cfgLocations and no subclass list.
        Files.writeString(dir.resolve(SystemConfig.CONFIG_PATH),
                "{system: {webAppName: 'restful'}, resources: {}, hibernate: {cfgLocations: {}}}");
        try (IsolatedClassLoader loader = new IsolatedClassLoader(dir.toUri().toURL())) {
            // Passing true initializes the class inside the isolated loader, so its static setup
            // runs there. invoke(null) works because hasSubClassArray is static.
            Class<?> hibernate = Class.forName(SystemConfig.Hibernate.class.getName(), true, loader);
            assertEquals(false, hibernate.getMethod("hasSubClassArray").invoke(null));
        }
    }

    @Test
    void dataSourceWithOnlyUrlGetsItsDriverFromTheUrl(@TempDir Path dir) throws Exception {
        // Only a name and a URL are set, with no driver class. The final assertion shows that
        // routingDataSource filled in the MySQL driver from the jdbc:mysql prefix on this same
        // object.
        DruidDataSource source = new DruidDataSource();
        source.setName("urlOnly");
        source.setUrl("jdbc:mysql://127.0.0.1:3306/af_restful");
        // 另行加载，不改动应用自己的动态数据源
        try (IsolatedClassLoader loader = new IsolatedClassLoader(dir.toUri().toURL())) {
            Object config = loader.loadClass(DynamicDataSourceConfig.class.getName()).getConstructor().newInstance();
            config.getClass().getMethod("setDataSourceList", List.class).invoke(config, List.of(source));
            config.getClass().getMethod("routingDataSource").invoke(config);
        }
        assertEquals("com.mysql.cj.jdbc.Driver", source.getDriverClassName());
    }
}
