/*
 * Routes each connection request to a named target data source chosen per thread, and falls back
 * to the default target when no name is set.
 */
package com.af.v4.system.restful.sql.dynamic;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程设置的数据源名称路由，未设置时使用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Pooled threads keep this value, so callers should clear it after use; otherwise later work
     * on the same thread goes to the same source.
     */
    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

    private static DruidDataSource defaultDataSource;

    private static Map<Object, Object> dataSources;

    public DynamicDataSource(DruidDataSource defaultTargetDataSource, Map<Object, Object> targetDataSources) {
        defaultDataSource = defaultTargetDataSource;
        dataSources = targetDataSources;
        super.setDefaultTargetDataSource(defaultTargetDataSource);
        super.setTargetDataSources(targetDataSources);
        // Resolves the targets at once, so routing works as soon as the constructor returns.
        super.afterPropertiesSet();
    }

    public static void setDataSource(String dataSource) {
        CONTEXT_HOLDER.set(dataSource);
    }

    public static String getDataSource() {
        return CONTEXT_HOLDER.get();
    }

    public static void clearDataSource() {
        CONTEXT_HOLDER.remove();
    }

    /**
     * 当前线程所使用的数据源
     */
    public static DruidDataSource getDruidDataSource() {
        String name = getDataSource();
        // Targets must be DruidDataSource instances; a name that is missing from the map returns
        // null.
        return name == null ? defaultDataSource : (DruidDataSource) dataSources.get(name);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }
}
