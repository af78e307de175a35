/*
 * Bean post-processor that inspects every initialised bean for public AsyncCacheable methods
 * marked for warm-up. It keeps only those whose cache properties enable both the cache and
 * warm-up. Collection happens during bean initialisation; once all singletons exist, the gathered
 * list goes to WarmUpService in one call.
 */
package ru.ralvetro.cache.async.config;

import static ru.ralvetro.cache.async.util.AsyncCacheableUtils.getCacheName;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.util.ClassUtils;

import ru.ralvetro.cache.async.AsyncCacheable;
import ru.ralvetro.cache.async.props.AsyncCacheProps;
import ru.ralvetro.cache.async.props.AsyncCachePropsProvider;
import ru.ralvetro.cache.async.warmup.WarmUpBeanMetaData;
import ru.ralvetro.cache.async.warmup.WarmUpService;

@Slf4j
@Order
@RequiredArgsConstructor
class WarmUpAsyncCacheableConfig implements BeanPostProcessor, SmartInitializingSingleton {

    /**
     * Filled by post-processing as each bean initialises. It is read only after singleton
     * instantiation completes.
     */
    private final List<WarmUpBeanMetaData> warmUpRequiredAsyncCacheDataList = new LinkedList<>();

    private final AsyncCachePropsProvider asyncCachePropsProvider;
    private final WarmUpService warmUpService;

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The bean is returned unchanged; only its metadata is recorded.
        collectWarmUpRequiredAsyncCacheData(bean);
        return bean;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Called once every singleton is created, so the recorded beans and their dependencies are
        // ready to be invoked.
        warmUpService.warmUpOnStartUp(warmUpRequiredAsyncCacheDataList);
    }

    private void collectWarmUpRequiredAsyncCacheData(Object bean) {
        // getUserClass unwraps a CGLIB subclass so the methods of the user's class are inspected.
        // getMethods covers only public methods, including inherited ones.
        Arrays.stream(ClassUtils.getUserClass(bean.getClass()).getMethods())
                .filter(method -> Objects.nonNull(AnnotationUtils.getAnnotation(method, AsyncCacheable.class)))
                .map(method -> new WarmUpBeanMetaData(bean, method, method.getAnnotation(AsyncCacheable.class)))
                .filter(warmUpBeanMetaData -> warmUpBeanMetaData.annotation().warmup())
                .filter(this::checkIfWarmUpCacheFlagEnabled)
                .forEach(warmUpRequiredAsyncCacheDataList::add);
    }

    private boolean checkIfWarmUpCacheFlagEnabled(WarmUpBeanMetaData warmUpBeanMetaData) {
        String cacheName = getCacheName(warmUpBeanMetaData.annotation());
        AsyncCacheProps cacheProps = asyncCachePropsProvider.getProps(cacheName);
        // Both flags must be true. A cache disabled in its properties is never warmed, even when
        // its annotation requests it.
        return cacheProps.isEnabled() && cacheProps.isWarmup();
    }
}
