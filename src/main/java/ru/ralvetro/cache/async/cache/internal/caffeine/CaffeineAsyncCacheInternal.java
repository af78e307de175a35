/*
 * Wraps a Caffeine async loading cache keyed by CacheKey, whose values come from the supplied
 * loading function run on the given executor. Reads hand back futures. Invalidation goes through
 * the synchronous view and takes effect before the call returns. Refresh calls start reloads and
 * return futures that complete when the reloads finish.
 */
package ru.ralvetro.cache.async.cache.internal.caffeine;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import ru.ralvetro.cache.async.cache.CacheKey;
import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternal;

public class CaffeineAsyncCacheInternal implements AsyncCacheInternal {

    private final AsyncLoadingCache<CacheKey, Object> internalCache;

    public CaffeineAsyncCacheInternal(Long maximumSize,
                                      Long refreshAfterTimeS,
                                      Long expireAfterTimeS,
                                      Executor executor,
                                      Function<CacheKey, Object> loadingFunction) {
        // The builder takes primitive longs, so a null size or duration unboxes into a
        // NullPointerException here. Once an entry is older than refreshAfterWrite, the next read
        // triggers a background reload while still serving the old value. Expiry after
        // expireAfterWrite removes the entry entirely.
        this.internalCache = Caffeine.newBuilder()
                .maximumSize(maximumSize)
                .refreshAfterWrite(refreshAfterTimeS, TimeUnit.SECONDS)
                .expireAfterWrite(expireAfterTimeS, TimeUnit.SECONDS)
                .executor(executor)
                .buildAsync(loadingFunction::apply);
    }

    @Override
    public CompletableFuture<Object> get(CacheKey key) {
        // Returns the cached future or starts a load. Concurrent callers for the same key share
        // one in-flight future, so the loader runs once per key.
        return internalCache.get(key);
    }

    @Override
    public void invalidateAll() {
        internalCache.synchronous().invalidateAll();
    }

    @Override
    public void invalidate(CacheKey key) {
        internalCache.synchronous().invalidate(key);
    }

    @Override
    public CompletableFuture<?> refreshAll() {
        LoadingCache<CacheKey, Object> loadingCache = internalCache.synchronous();
        // Only keys currently present are refreshed; with an empty cache nothing is reloaded.
        Set<CacheKey> cacheKeys = loadingCache.asMap().keySet();
        return loadingCache.refreshAll(cacheKeys);
    }

    @Override
    public CompletableFuture<?> refresh(CacheKey key) {
        LoadingCache<CacheKey, Object> loadingCache = internalCache.synchronous();
        // Caffeine loads the key even if it is absent, and keeps serving the previous value, if
        // any, until the reload completes.
        return loadingCache.refresh(key);
    }
}
