/*
 * Resolves the cache name of an AsyncCacheable annotation, preferring cacheName over value.
 */
package ru.ralvetro.cache.async.util;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

import ru.ralvetro.cache.async.AsyncCacheable;

@UtilityClass
public class AsyncCacheableUtils {

    public static String getCacheName(AsyncCacheable annotation) {
        var cacheName = annotation.cacheName();
        if (StringUtils.isNotEmpty(cacheName)) return cacheName;

        cacheName = annotation.value();
        if (StringUtils.isNotEmpty(cacheName)) return cacheName;

        // Reached only when both attributes are null or empty, because isNotEmpty treats null and
        // "" alike.
        throw new IllegalArgumentException("@AsyncCacheable: 'cacheName' (он же 'value') должен быть указан");
    }

}
