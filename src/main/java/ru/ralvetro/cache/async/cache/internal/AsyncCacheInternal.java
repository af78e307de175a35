package ru.ralvetro.cache.async.cache.internal;

import java.util.concurrent.CompletableFuture;

import ru.ralvetro.cache.async.cache.CacheKey;

/**
 * Внутренняя основа кеша, реализуется в зависимости от используемой implementation.
 * Определяет основные методы взаимодействия с кешем.
 */
public interface AsyncCacheInternal {

    /**
     * Определяет метод получения значения из кеша.
     * Если кеш будет содержать значение то оно вернется сразу,
     * а если нет, то оно будет загружено.
     *
     * @param key ключ кеша
     * @return {@link CompletableFuture} асинхронный результат
     */
    CompletableFuture<Object> get(CacheKey key);

    /**
     * Сбрасывает все значения в кеше.
     */
    void invalidateAll();

    /**
     * Сбрасывает значение в кеше для конкретного ключа.
     * @param key ключ кеша
     */
    void invalidate(CacheKey key);

    /**
     * AsyncCache.refreshCache returns this future as is so callers can wait for the reloads.
     */
    @SuppressWarnings("java:S1452")
    CompletableFuture<?> refreshAll();

    /**
     * Per-key counterpart of refreshAll, returned by AsyncCache.refreshCacheKey.
     */
    @SuppressWarnings("java:S1452")
    CompletableFuture<?> refresh(CacheKey key);
}
