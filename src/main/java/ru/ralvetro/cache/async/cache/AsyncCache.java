package ru.ralvetro.cache.async.cache;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternal;
import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternalFactory;
import ru.ralvetro.cache.async.metric.CacheMetrics;
import ru.ralvetro.cache.async.props.AsyncCacheProps;
import ru.ralvetro.cache.async.props.AsyncCachePropsProvider;

/**
 * Управляет созданием инстансов кеша и поддерживает ссылку на все
 * имеющиеся кеши связывает их с метриками.
 */
public class AsyncCache {

    /**
     * One internal cache per name, created on first read; invalidate and refresh calls never
     * create one.
     */
    private final ConcurrentHashMap<String, AsyncCacheInternal> cacheMap = new ConcurrentHashMap<>();

    private final AsyncCachePropsProvider propsProvider;
    private final AsyncCacheInternalFactory cacheInternalFactory;
    private final CacheMetrics cacheMetrics;

    public AsyncCache(
            AsyncCachePropsProvider propsProvider,
            AsyncCacheInternalFactory cacheInternalFactory,
            CacheMetrics cacheMetrics
    ) {
        this.propsProvider = propsProvider;
        this.cacheInternalFactory = cacheInternalFactory;
        this.cacheMetrics = cacheMetrics;
    }

    /**
     * Получение значение по ключу или загрузка.
     *
     * <p>
     * Если кеш еще не инициализирован, то его создание произойдет в этом месте.
     *
     * @param cacheName {@link String} - имя кеша;
     * @param valueKey {@link CacheKey} - ключ значения;
     * @param loadingFunction {@link Function} - загрузка данных если их не существует для кеша и ключа;
     * @return {@link Object} - значение. Может быть результатом завершения future.
     */
    public Object getValueFromCache(String cacheName, CacheKey valueKey, Function<CacheKey, Object> loadingFunction) {
        // The first loadingFunction seen for a name is bound to that cache; later calls with
        // another function under the same name reuse the first.
        AsyncCacheInternal cache = getCache(cacheName, loadingFunction);
        CompletableFuture<Object> futureResult = cache.get(valueKey);
        // если значение уже готово то считаем что был hit, иначе miss
        boolean valueExistsInCache = futureResult.isDone();
        // A load still in progress counts as a miss, even when another caller started it.
        cacheMetrics.countCacheHitsOrMisses(cacheName, valueExistsInCache);
        // Blocks the calling thread until the value is ready; a failed load is rethrown wrapped in
        // CompletionException.
        return futureResult.join();
    }

    private AsyncCacheInternal getCache(String cacheName, Function<CacheKey, Object> loadingFunction) {
        return cacheMap.computeIfAbsent(cacheName, name -> constructCache(name, loadingFunction));
    }

    private AsyncCacheInternal constructCache(String cacheName, Function<CacheKey, Object> loadingFunction) {
        AsyncCacheProps props = propsProvider.getProps(cacheName);
        return cacheInternalFactory.createAsyncCache(cacheName, props, loadingFunction);
    }

    /**
     * Сброс значений кеша по его имени.
     *
     * @param cacheName {@link String} - имя кеша.
     */
    public void invalidateCache(String cacheName) {
        // An unknown or not yet created cache name is a no-op.
        Optional.ofNullable(cacheMap.get(cacheName)).ifPresent(AsyncCacheInternal::invalidateAll);
    }

    /**
     * Сброс значений кеша по его имени и ключу.
     *
     * @param cacheName {@link String} - имя кеша;
     * @param key {@link CacheKey} - ключ кеша.
     */
    public void invalidateCacheKey(String cacheName, CacheKey key) {
        Optional.ofNullable(cacheMap.get(cacheName)).ifPresent(cache -> cache.invalidate(key));
    }

    /**
     * Запрос перезагрузки значений для кеша.
     *
     * @param cacheName {@link String} - имя кеша.
     * @return {@link CompletableFuture} - возвращается ожидание завершения асинхронных операций кеширования.
     * Завершение выполнения произойдет при выполнении loadingFunction.
     */
    @SuppressWarnings("java:S1452")
    public CompletableFuture<?> refreshCache(String cacheName) {
        // An unknown name yields an already completed future with null, so callers can always wait
        // on the result.
        return Optional.ofNullable(cacheMap.get(cacheName))
                .map(AsyncCacheInternal::refreshAll)
                .orElse(CompletableFuture.completedFuture(null));
    }

    /**
     * Запрос перезагрузки значения для кеша по его ключу.
     *
     * @param cacheName имя кеша
     * @param cacheKey {@link CacheKey} - ключ кеша.
     * @return {@link CompletableFuture} - возвращается ожидание завершения асинхронных операций кеширования.
     * Завершение выполнения произойдет при выполнении loadingFunction.
     */
    @SuppressWarnings("java:S1452")
    public CompletableFuture<?> refreshCacheKey(String cacheName, CacheKey cacheKey) {
        return Optional.ofNullable(cacheMap.get(cacheName))
                .map(cache -> cache.refresh(cacheKey))
                .orElse(CompletableFuture.completedFuture(null));
    }

}
