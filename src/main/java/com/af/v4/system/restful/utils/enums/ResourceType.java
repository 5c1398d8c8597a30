package com.af.v4.system.restful.utils.enums;

/**
 * 业务资源类型
 */
public enum ResourceType {
    /**业务逻辑**/
    LOGIC,
    /**SQL语句**/
    SQL
}
