package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身：代替af-system日志模块的操作日志注解，其背后的操作日志服务不在此处重建
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {

    String title() default "";

    BusinessType businessType();
}
