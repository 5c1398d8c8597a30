package com.af.v4.system.common.log.enums;

/**
 * 替身：代替af-system日志模块的操作业务类型
 */
public enum BusinessType {
    /**调用Logic**/
    LOGIC,
    /**清理缓存**/
    CLEAR_CACHE
}
