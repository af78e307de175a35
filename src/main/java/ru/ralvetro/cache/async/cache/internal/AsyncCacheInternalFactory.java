package ru.ralvetro.cache.async.cache.internal;

import java.util.function.Function;

import ru.ralvetro.cache.async.cache.CacheKey;
import ru.ralvetro.cache.async.props.AsyncCacheProps;

/**
 * Фабрика для создания экземпляров кеша в зависимости от используемой implementation.
 */
public interface AsyncCacheInternalFactory {
    /**
     * Called inside computeIfAbsent; if it throws, nothing is stored and the next call retries.
     */
    AsyncCacheInternal createAsyncCache(String cacheName, AsyncCacheProps props, Function<CacheKey, Object> loadingFunction);
}
