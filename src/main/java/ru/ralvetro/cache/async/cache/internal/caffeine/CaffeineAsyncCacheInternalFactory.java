/*
 * Creates one Caffeine-backed cache per cache name, reading size and timing limits from that
 * cache's properties. A provider registered under the exact cache name supplies the loading
 * executor; any other name falls back to the default provider.
 */
package ru.ralvetro.cache.async.cache.internal.caffeine;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import ru.ralvetro.cache.async.cache.CacheKey;
import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternal;
import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternalFactory;
import ru.ralvetro.cache.async.executor.ExecutorProvider;
import ru.ralvetro.cache.async.props.AsyncCacheProps;

@RequiredArgsConstructor
public class CaffeineAsyncCacheInternalFactory implements AsyncCacheInternalFactory {

    private final ExecutorProvider defaultExecutorProvider;
    private final Map<String, ExecutorProvider> executorProvidersMap;

    @Override
    public AsyncCacheInternal createAsyncCache(String cacheName, AsyncCacheProps props, Function<CacheKey, Object> loadingFunction) {
        Long maximumSize = props.getMaximumSize();
        Long refreshAfterTimeS = props.getRefreshAfterTimeS();
        Long expireAfterTimeS = props.getExpireAfterTimeS();
        // A new executor is built on every call, so each cache gets its own executor rather than
        // sharing one.
        ExecutorService executor = buildExecutor(cacheName);
        return new CaffeineAsyncCacheInternal(maximumSize, refreshAfterTimeS, expireAfterTimeS, executor, loadingFunction);
    }

    private ExecutorService buildExecutor(String cacheName) {
        // The lookup is an exact, case-sensitive map match on the cache name. A missing name
        // silently uses the default provider.
        ExecutorProvider executorProvider = executorProvidersMap.getOrDefault(cacheName, defaultExecutorProvider);
        return executorProvider.buildExecutor(cacheName);
    }
}
