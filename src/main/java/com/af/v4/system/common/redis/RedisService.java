/*
 * Wraps a StringRedisTemplate to delete one key or every key matching a glob pattern.
 */
package com.af.v4.system.common.redis;

import java.util.ArrayList;
import java.util.List;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * <p>Redis操作服务</p>
 */
@Component
public class RedisService {

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void delete(String key) {
        redisTemplate.delete(key);
    }

    /**
     * <p>用SCAN而非KEYS遍历，删除匹配的所有键</p>
     */
    public void deleteKeysByPatternSafely(String pattern) {
        List<String> keys = new ArrayList<>();
        // SCAN with a count hint of 1000 per round; matches are gathered first and removed in a
        // single call, and try-with-resources closes the cursor.
        try (Cursor<String> cursor = redisTemplate.scan(ScanOptions.scanOptions().match(pattern).count(1000).build())) {
            cursor.forEachRemaining(keys::add);
        }
        // Skips the delete when nothing matched, so it is never called with an empty list.
        if (!keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }
}
