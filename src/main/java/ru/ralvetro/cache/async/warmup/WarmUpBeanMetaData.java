/*
 * Bundles a bean, one of its AsyncCacheable methods and that method's annotation for warm-up.
 */
package ru.ralvetro.cache.async.warmup;

import java.lang.reflect.Method;

import ru.ralvetro.cache.async.AsyncCacheable;

public record WarmUpBeanMetaData(Object bean, Method cacheableMethod, AsyncCacheable annotation) {
}
