package com.af.v4.system.restful;

import com.af.v4.system.restful.config.SystemConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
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
        assertEquals("/tmp/restfulRes/report", SystemConfig.Resources.getExtraPath("report"));
        assertEquals("org.hibernate.dialect.MariaDB103Dialect", SystemConfig.Hibernate.getDialect());
        assertEquals("classpath*:entity/*.hbm.xml", SystemConfig.Hibernate.getCfgLocations().getString("entity"));
        assertEquals("testmod", SystemConfig.Hibernate.getSubClassArray().getString(0));
    }

    @Test
    void versionAliasWaitsUntilSet() throws Exception {
        redisTemplate.delete(SystemConfig.VERSION_ALIAS_KEY);
        CompletableFuture<String> alias = CompletableFuture.supplyAsync(systemConfig::getVersionAliasValue);
        Thread.sleep(500);
        assertFalse(alias.isDone());
        redisTemplate.opsForValue().set(SystemConfig.VERSION_ALIAS_KEY, SystemConfig.STANDARD_VERSION_VALUE);
        assertEquals("standard", alias.get(10, TimeUnit.SECONDS));
    }
}
