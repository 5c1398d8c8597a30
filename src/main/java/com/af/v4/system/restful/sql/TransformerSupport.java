package com.af.v4.system.restful.sql;

/**
 * 支持切换查询结果转换器
 */
public interface TransformerSupport {

    /**
     * 当前线程的下一次查询使用Hibernate标准的别名-Map转换器
     */
    void useStandardTransformer();
}
