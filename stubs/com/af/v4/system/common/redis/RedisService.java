package com.af.v4.system.common.redis;

import org.json.JSONObject;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 替身：代替af-system的Redis模块，直接读取真实的Redis（Spring Data Redis）
 */
@Component
public class RedisService {

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 读取键值：不存在时为null，存入的JSON对象以JSONObject返回，其余以字符串返回
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        String value = redisTemplate.opsForValue().get(key);
        if (value != null && value.startsWith("{")) {
            return (T) new JSONObject(value);
        }
        return (T) value;
    }
}
