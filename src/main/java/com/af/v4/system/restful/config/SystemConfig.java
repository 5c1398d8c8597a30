/*
 * Reads systemConfig.json once and serves its values through the static holders System, Resources
 * and Hibernate. Each holder's static initializer calls load, so the first access to any holder
 * parses the whole file and fills all three. Missing required keys stop the load with an
 * exception. The Spring-managed instance only wraps RedisService and waits until the version alias
 * key appears in Redis.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.plugins.io.IOTools;
import com.af.v4.system.plugins.json.JsonTools;
import com.af.v4.system.restful.dialect.MySqlServerDialect;
import com.af.v4.system.restful.exception.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class SystemConfig {

    private final RedisService redisService;

    public static final String CONFIG_PATH = "systemConfig.json";

    public static final String STANDARD_VERSION_VALUE = "standard";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);
    /**
     * Set before parsing starts, so the body of load runs at most once, even if it throws. Because
     * load assigns fields of other holders, which starts their initializers, this flag also stops
     * those nested load calls.
     */
    private static boolean isLoaded = false;

    public SystemConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    public static final String VERSION_ALIAS_KEY = "System@versionAlias";

    /**
     * Polls Redis every 1.5 seconds and blocks until the key holds a non-null value; there is no
     * upper limit on the wait. An interrupt is rethrown as a RuntimeException.
     */
    public String getVersionAliasValue() {
        String versionAliasValue = redisService.get(VERSION_ALIAS_KEY);
        while (versionAliasValue == null) {
            LOGGER.info("等待af-system设置系统定制版本别名...");
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            versionAliasValue = redisService.get(VERSION_ALIAS_KEY);
        }
        return versionAliasValue;
    }

    /**
     * The "system", "resources" and "hibernate" objects must exist, because getJSONObject throws
     * when a key is missing. Only "extraPaths", "fileRootPath", "dialect" and "subclass" are
     * optional.
     */
    private static void load() {
        if (!isLoaded) {
            isLoaded = true;
            // 加载系统配置文件
            if (!IOTools.hasResource(SystemConfig.CONFIG_PATH)) {
                throw new FileNotFoundException("系统配置文件" + SystemConfig.CONFIG_PATH + "不存在", SystemConfig.CONFIG_PATH);
            }
            JSONObject params = JsonTools.readJsonFile(SystemConfig.CONFIG_PATH);
            JSONObject system = params.getJSONObject("system");
            if (!system.has("webAppName")) {
                throw new ServiceException("systemConfig.json中服务应用模块名参数[system:webAppName]不存在，请配置该参数为web应用名称，如revenue,webmeter等");
            }
            System.webAppName = system.getString("webAppName");

            JSONObject resources = params.getJSONObject("resources");
            if (!resources.has("fileRootPath")) {
                LOGGER.warn("systemConfig.json中资源根目录参数[resources:fileRootPath]不存在，以按照缺省值[C:/" + System.webAppName + "Res]配置");
            }
            // With webAppName "revenue" and no fileRootPath, this yields "C:/revenueRes".
            Resources.fileRootPath = resources.optString("fileRootPath", "C:/" + System.webAppName + "Res");
            Resources.extraPaths = resources.has("extraPaths") ? resources.getJSONObject("extraPaths") : new JSONObject();

            JSONObject hibernate = params.getJSONObject("hibernate");
            if (!hibernate.has("cfgLocations")) {
                throw new ServiceException("systemConfig.json中Hibernate实体配置参数[hibernate:cfgLocations]不存在");
            }
            Hibernate.dialect = hibernate.optString("dialect", MySqlServerDialect.class.getCanonicalName());
            Hibernate.cfgLocations = hibernate.getJSONObject("cfgLocations");
            // optJSONArray gives null when "subclass" is absent, and hasSubClassArray reports
            // exactly that case.
            Hibernate.subClassArray = hibernate.optJSONArray("subclass");
        }
    }

    public static class System {

        static {
            // Because this initializer calls load, an exception thrown there surfaces as a failed
            // class initialization on first access.
            load();
        }

        private static String webAppName;

        public static String getWebAppName() {
            return webAppName;
        }
    }

    public static class Resources {

        static {
            load();
        }

        private static String fileRootPath;

        private static JSONObject extraPaths;

        public static String getFileRootPath() {
            return fileRootPath;
        }

        public static String getExtraPath(String key) {
            // getString throws when the key is not present in extraPaths, rather than returning
            // null.
            return extraPaths.getString(key);
        }

    }

    public static class Hibernate {

        static {
            load();
        }

        private static String dialect;

        private static JSONObject cfgLocations;

        private static JSONArray subClassArray;

        public static String getDialect() {
            return dialect;
        }

        public static JSONObject getCfgLocations() {
            return cfgLocations;
        }

        public static JSONArray getSubClassArray() {
            return subClassArray;
        }

        public static boolean hasSubClassArray() {
            return subClassArray != null;
        }
    }

}
