package io.valrirex.valrirex_job_analysis.component;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

/**
 * Plain-string access to Redis: values, sets, sorted sets, counters and simple locks.
 */
@Component
public class Redis {

    /**
     * Deletes the key only while it still holds the given value, in one step.
     */
    private static final DefaultRedisScript<Long> RELEASE_LOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public String get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    public void set(String key, String value) {
        stringRedisTemplate.opsForValue().set(key, value);
    }

    public void del(String key) {
        stringRedisTemplate.delete(key);
    }

    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(key));
    }

    public long incr(String key, long delta) {
        return stringRedisTemplate.opsForValue().increment(key, delta);
    }

    public long sSet(String key, String... values) {
        Long count = stringRedisTemplate.opsForSet().add(key, values);
        return count == null ? 0 : count;
    }

    public Set<String> sGet(String key) {
        Set<String> members = stringRedisTemplate.opsForSet().members(key);
        return members == null ? new HashSet<>() : members;
    }

    public boolean sHasKey(String key, String value) {
        return Boolean.TRUE.equals(stringRedisTemplate.opsForSet().isMember(key, value));
    }

    public long sGetSetSize(String key) {
        Long size = stringRedisTemplate.opsForSet().size(key);
        return size == null ? 0 : size;
    }

    public Long setRemove(String key, Object... values) {
        return stringRedisTemplate.opsForSet().remove(key, values);
    }

    public Set<String> sRandomMembers(String key, long count) {
        Set<String> members = stringRedisTemplate.opsForSet().distinctRandomMembers(key, count);
        return members == null ? new HashSet<>() : members;
    }

    public boolean zAdd(String key, String value, double score) {
        return Boolean.TRUE.equals(stringRedisTemplate.opsForZSet().add(key, value, score));
    }

    /**
     * Sets the marker with no expiry, only if the key is absent; it stays until the key is
     * deleted. True when this call set it.
     */
    public boolean setLock(String key, String value) {
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value));
    }

    /**
     * Sets the key only if absent, expiring after expire milliseconds; true when this call set it.
     */
    public boolean lockKey(String key, String value, long expire) {
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value, expire, TimeUnit.MILLISECONDS));
    }

    public boolean releaseLock(String key, String value) {
        List<String> keys = Collections.singletonList(key);
        Long deleted = stringRedisTemplate.execute(RELEASE_LOCK, keys, value);
        return deleted != null && deleted > 0;
    }
}
