/*
 * Turns the "db" properties into Druid connection pools and builds the primary routing data source
 * from them. Spring binds each entry of db.dataSourceList and the shared pool sizes through the
 * setters. routingDataSource then passes every pool through setProperties, which fills in pool
 * settings left unset and forces eviction, validation, filter and statistics settings. It then
 * registers each pool under its name, and the first pool in the list becomes the default target.
 * The list must hold at least one pool, or get(0) throws.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;
import com.alibaba.druid.pool.DruidAbstractDataSource;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.util.JdbcUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 多数据源以列表形式配置在db.dataSourceList中，第一个数据源为默认数据源
 * 数据源未单独配置的连接池参数使用db下的共享配置
 */
@Configuration
@ConfigurationProperties(prefix = "db")
@Component
public class DynamicDataSourceConfig {

    /**
     * Order matters: index 0 is the default target, and each pool's name becomes its routing key.
     */
    private List<DruidDataSource> dataSourceList;

    /**
     * Shared fallbacks stay null when not configured under db, and setProperties then uses a fixed
     * value instead (5, 5, 64 or 60000 ms).
     */
    private Integer initialSize;

    private Integer minIdle;

    private Integer maxActive;

    private Integer maxWait;

    @Bean
    @Primary
    public DynamicDataSource routingDataSource() {
        // If two pools share a name, the later one replaces the earlier one in this map, but the
        // default target is still whichever pool comes first in the list.
        Map<Object, Object> targetDataSources = new HashMap<>(dataSourceList.size());
        dataSourceList.forEach(item -> {
            setProperties(item);
            targetDataSources.put(item.getName(), item);
        });
        // The default pool is also reachable through the map under its own name.
        return new DynamicDataSource(dataSourceList.get(0), targetDataSources);
    }

    private void setProperties(DruidDataSource item) {
        // A pool value that still equals Druid's built-in default counts as "not set for this
        // pool", so even an explicit value equal to that default is replaced. For example, a pool
        // without initialSize gets 10 when db.initialSize is 10, and 5 when db.initialSize is
        // absent.
        if (item.getInitialSize() == DruidAbstractDataSource.DEFAULT_INITIAL_SIZE) {
            item.setInitialSize(Objects.requireNonNullElse(initialSize, 5));
        }
        if (item.getMinIdle() == DruidAbstractDataSource.DEFAULT_MIN_IDLE) {
            item.setMinIdle(Objects.requireNonNullElse(minIdle, 5));
        }
        if (item.getMaxActive() == DruidAbstractDataSource.DEFAULT_MAX_ACTIVE_SIZE) {
            item.setMaxActive(Objects.requireNonNullElse(maxActive, 64));
        }
        if (item.getMaxWait() == DruidAbstractDataSource.DEFAULT_MAX_WAIT) {
            item.setMaxWait(Objects.requireNonNullElse(maxWait, 60000));
        }
        // 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
        item.setTimeBetweenEvictionRunsMillis(60000);
        // 配置一个连接在池中最小生存的时间，单位是毫秒
        item.setMinEvictableIdleTimeMillis(1000 * 60 * 30);
        // 配置空闲时是否检测连接可用性
        item.setTestWhileIdle(true);
        // 配置从池中取出连接前是否检测连接可用性
        item.setTestOnBorrow(false);
        //配置归还连接前是否检测连接可用性
        item.setTestOnReturn(false);
        item.setUseUnfairLock(true);
        // When only a URL is given, Druid infers the driver class from it; an SQLException becomes
        // a RuntimeException, so bean creation fails.
        if (item.getDriverClassName() == null) {
            // 只配置了URL时，按URL推断驱动类名
            try {
                item.setDriverClassName(JdbcUtils.getDriverClassName(item.getUrl()));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        String driverClassName = item.getDriverClassName();
        // The match is a case-sensitive substring test on the driver class name. Those pools cache
        // prepared statements, 20 per connection, and SQL Server pools also get "select 1" as the
        // validation query.
        if (driverClassName.contains("SQLServer") || driverClassName.contains("Oracle")) {
            item.setPoolPreparedStatements(true);
            item.setMaxPoolPreparedStatementPerConnectionSize(20);
            if (driverClassName.contains("SQLServer")) {
                item.setValidationQuery("select 1");
            }
        }
        // This runs after the SQL Server override, so only pools still on Druid's default
        // validation query get "select 1 from dual". A custom query is kept.
        if (Objects.equals(item.getValidationQuery(), DruidAbstractDataSource.DEFAULT_VALIDATION_QUERY)) {
            item.setValidationQuery("select 1 from dual");
        }
        try {
            // stat:监控 slf4j:日志
            item.setFilters("stat,slf4j");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        Properties properties = new Properties();
        // 启用合并SQL
        properties.setProperty("druid.stat.mergeSql", "true");
        // 设置慢SQL的执行时间，单位毫秒
        properties.setProperty("druid.stat.slowSqlMilli", "5000");
        // This replaces any connect properties already on the pool, not just the two keys set
        // here.
        item.setConnectProperties(properties);
    }

    public List<DruidDataSource> getDataSourceList() {
        return dataSourceList;
    }

    public void setDataSourceList(List<DruidDataSource> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public Integer getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Integer initialSize) {
        this.initialSize = initialSize;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    public Integer getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(Integer maxActive) {
        this.maxActive = maxActive;
    }

    public Integer getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Integer maxWait) {
        this.maxWait = maxWait;
    }

}
