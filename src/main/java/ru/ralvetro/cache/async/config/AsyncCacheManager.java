/*
 * Exposes manual invalidate and refresh operations by cache name or key, delegating to AsyncCache
 * and logging start and finish at debug level. Invalidation returns as soon as AsyncCache does.
 * Every refresh method instead blocks the caller until the reload finishes, so a load failure
 * reaches the caller.
 */
package ru.ralvetro.cache.async.config;

import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import ru.ralvetro.cache.async.cache.AsyncCache;
import ru.ralvetro.cache.async.cache.CacheKey;
import ru.ralvetro.cache.async.cache.CacheKeyProvider;

@Slf4j
@RequiredArgsConstructor
public class AsyncCacheManager {

    private final AsyncCache asyncCache;
    private final CacheKeyProvider cacheKeyProvider;

    public void invalidateCache(String cacheName) {
        log.debug("AsyncCacheable - invalidate cache with cache-name = '{}' -> starting...", cacheName);
        asyncCache.invalidateCache(cacheName);
        log.debug("AsyncCacheable - invalidate cache with cache-name = '{}' -> finished", cacheName);
    }

    public void invalidateCacheKey(String cacheName, CacheKey cacheKey) {
        log.debug("AsyncCacheable - invalidate cache entry with cache-name = '{}' and entry key = '{}' -> starting...", cacheName, cacheKey);
        asyncCache.invalidateCacheKey(cacheName, cacheKey);
        log.debug("AsyncCacheable - invalidate cache entry with cache-name = '{}' and entry key = '{}' -> finished", cacheName, cacheKey);
    }

    public void refreshCache(String cacheName) {
        log.debug("AsyncCacheable - refresh cache with cache-name = '{}' -> starting...", cacheName);
        CompletableFuture<?> future = asyncCache.refreshCache(cacheName);
        // join() waits for every key to reload. A loader failure is rethrown as an unchecked
        // CompletionException, and in that case the "finished" log line is not written.
        future.join();
        log.debug("AsyncCacheable - refresh cache with cache-name = '{}' -> finished", cacheName);
    }

    public void refreshCacheKey(String cacheName, CacheKey cacheKey) {
        log.debug("AsyncCacheable - refresh cache entry with cache-name = '{}' and entry key = '{}' -> starting...", cacheName, cacheKey);
        CompletableFuture<?> future = asyncCache.refreshCacheKey(cacheName, cacheKey);
        // Blocks until this single key is reloaded. Failures propagate as CompletionException.
        future.join();
        log.debug("AsyncCacheable - refresh cache entry with cache-name = '{}' and entry key = '{}' -> finished", cacheName, cacheKey);
    }

    public void refreshCacheWithDefaultKey(String cacheName) {
        log.debug("AsyncCacheable - refresh cache entry with cache-name = '{}' and default key -> starting...", cacheName);
        // The shared default key is the instance the aspect's loader recognises by identity, so
        // reloading it proceeds with the captured call's own arguments instead of arguments stored
        // in the key.
        CacheKey cacheKey = CacheKeyProvider.defaultCacheKey();
        CompletableFuture<?> future = asyncCache.refreshCacheKey(cacheName, cacheKey);
        future.join();
        log.debug("AsyncCacheable - refresh cache entry with cache-name = '{}' and default key -> finished", cacheName);
    }
}
