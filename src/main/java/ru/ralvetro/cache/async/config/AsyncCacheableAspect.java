/*
 * Intercepts every AsyncCacheable method call and decides whether to use the cache. When the
 * global flag or the per-cache flag is off, it invokes the method directly. Otherwise it builds a
 * key from the call and asks AsyncCache for the value, passing a loader that re-invokes the
 * intercepted method. That loader may run later, on the cache's executor, whenever the entry is
 * first loaded or refreshed.
 */
package ru.ralvetro.cache.async.config;

import static ru.ralvetro.cache.async.util.AsyncCacheableUtils.getCacheName;
import static ru.ralvetro.cache.async.util.TimeUtils.calculateTimeSpentInSeconds;
import static ru.ralvetro.cache.async.util.TimeUtils.currentTimeInMillis;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

import ru.ralvetro.cache.async.AsyncCacheable;
import ru.ralvetro.cache.async.cache.AsyncCache;
import ru.ralvetro.cache.async.cache.CacheKey;
import ru.ralvetro.cache.async.cache.CacheKeyProvider;
import ru.ralvetro.cache.async.props.AsyncCacheProps;
import ru.ralvetro.cache.async.props.AsyncCachePropsProvider;
import ru.ralvetro.cache.async.props.AsyncCacheableProps;

@Slf4j
@Aspect
@RequiredArgsConstructor
class AsyncCacheableAspect {

    private final AsyncCache asyncCache;
    private final CacheKeyProvider cacheKeyProvider;
    private final AsyncCacheableProps asyncCacheableProps;
    private final AsyncCachePropsProvider asyncCachePropsProvider;

    @SneakyThrows
    @Around("@annotation(ru.ralvetro.cache.async.AsyncCacheable)")
    public Object asyncCacheable(ProceedingJoinPoint joinPoint) {
        if (asyncCacheableProps.isEnabled()) {
            // The clock is read only when trace logging is on. The placeholder 0 is never used,
            // because the elapsed time is computed under the same trace check.
            long startTime = log.isTraceEnabled() ? currentTimeInMillis() : 0L;

            AsyncCacheable annotation = getAnnotationData(joinPoint);

            String cacheName = getCacheName(annotation);

            // Properties are looked up on every call, so a per-cache enabled flag is checked per
            // invocation.
            AsyncCacheProps cacheProps = asyncCachePropsProvider.getProps(cacheName);
            if (cacheProps.isEnabled()) {
                log.trace("AsyncCacheable - '{}': beginning of obtaining data from cache", cacheName);

                Object result = getValueFromCache(cacheName, annotation, joinPoint);

                if (log.isTraceEnabled()) {
                    double timeSpentInS = calculateTimeSpentInSeconds(startTime);
                    int size = getSize(result);
                    log.trace("AsyncCacheable - '{}': data from cache received, size = {}, spent time = '{}'", cacheName, size, timeSpentInS);
                }
                return result;
            } else {
                log.trace("AsyncCacheable - '{}': cache is disabled, invoke method directly", cacheName);
                return joinPoint.proceed();
            }
        } else {
            log.trace("AsyncCacheable: global cache is disabled, invoke method directly");
            return joinPoint.proceed();
        }
    }

    private AsyncCacheable getAnnotationData(ProceedingJoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        // The pointcut matches an annotation on a method, so the signature is expected to be a
        // MethodSignature. Any other kind is rejected.
        if (signature instanceof MethodSignature methodSignature) {
            Method method = methodSignature.getMethod();
            return method.getAnnotation(AsyncCacheable.class);
        } else {
            throw new UnsupportedOperationException("@AsyncCacheable: annotation can only be applied for methods");
        }
    }

    private Object getValueFromCache(String cacheName, AsyncCacheable annotation, ProceedingJoinPoint joinPoint) {
        CacheKey valueKey = cacheKeyProvider.buildKey(cacheName, annotation, joinPoint);
        // The lambda captures this call's join point. Whichever call first creates or refreshes an
        // entry supplies the join point that the loader later proceeds on.
        return asyncCache.getValueFromCache(cacheName, valueKey, key -> fetchDataAsync(key, cacheName, joinPoint));
    }

    /**
     * SneakyThrows lets any Throwable from proceed escape unchecked into the cache's loading
     * future.
     */
    @SneakyThrows
    private Object fetchDataAsync(CacheKey key, String cacheName, ProceedingJoinPoint initialJoinPoint) {
        log.debug("AsyncCacheable - '{}': beginning of loading data", cacheName);
        long startTime = log.isDebugEnabled() ? currentTimeInMillis() : 0L;
        try {
            // Identity comparison means only the exact shared default instance counts as default.
            // Any other key, even an equal one, is reloaded with the arguments it carries. As a
            // result, a refresh of key K calls the method with K's arguments regardless of which
            // join point was captured.
            if (key == CacheKeyProvider.defaultCacheKey()) {
                return initialJoinPoint.proceed();
            } else {
                Object[] callArgs = key.getCallArguments();
                return initialJoinPoint.proceed(callArgs);
            }
        } finally {
            // Runs in finally, so the timing is logged for failed loads as well as successful
            // ones.
            if (log.isDebugEnabled()) {
                double timeSpentInS = calculateTimeSpentInSeconds(startTime);
                log.debug("AsyncCacheable - '{}': data loading is complete, spent time = '{}'", cacheName, timeSpentInS);
            }
        }
    }

    /**
     * Reports the element count for trace logging. A List of 3 elements gives 3, and a Map with 2
     * entries gives 2. Anything else, null included, counts as 1.
     */
    private int getSize(Object cachedResult) {
        if (cachedResult instanceof Collection<?> collection) {
            return collection.size();
        } else if (cachedResult instanceof Map<?, ?> map) {
            return map.size();
        } else {
            return 1;
        }
    }
}
