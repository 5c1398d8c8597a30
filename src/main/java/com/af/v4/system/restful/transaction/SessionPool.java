/*
 * Builds one Hibernate SessionFactory over the routing data source, so each session's connections
 * follow the target chosen for the thread. The dialect and mapping files come from SystemConfig.
 * The same factory backs the transaction manager bean, whose transactions make getSession usable.
 */
package com.af.v4.system.restful.transaction;

import com.af.v4.system.restful.config.SystemConfig;
import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;

import java.io.IOException;

import org.hibernate.Session;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.json.JSONObject;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;

/**
 * Hibernate会话池：基于动态数据源构建SessionFactory，加载systemConfig.json中hibernate.cfgLocations配置的实体映射
 */
@Component
public class SessionPool {

    private final SessionFactoryImplementor sessionFactory;

    public SessionPool(DynamicDataSource dataSource) throws IOException {
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.setProperty(AvailableSettings.DIALECT, SystemConfig.Hibernate.getDialect());
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        JSONObject cfgLocations = SystemConfig.Hibernate.getCfgLocations();
        for (String key : cfgLocations.keySet()) {
            // Each value is a Spring resource pattern, such as one ending in "*.hbm.xml", that may
            // match many files, and only the values are read. Every match is added as a mapping
            // stream.
            for (Resource resource : resolver.getResources(cfgLocations.getString(key))) {
                builder.addInputStream(resource.getInputStream());
            }
        }
        sessionFactory = (SessionFactoryImplementor) builder.buildSessionFactory();
    }

    public SessionFactoryImplementor getSessionFactory() {
        return sessionFactory;
    }

    /**
     * 当前事务的会话
     */
    public Session getSession() {
        // getCurrentSession needs a session bound to a transaction, so call this only inside a
        // Spring transaction, such as one opened by SqlAction's methods.
        return sessionFactory.getCurrentSession();
    }

    @Bean
    public HibernateTransactionManager transactionManager() {
        return new HibernateTransactionManager(sessionFactory);
    }
}
