/*
 * Registers the async cache components as beans, binds AsyncCacheableProps, and scans this
 * package. It also defines a default executor provider matching the application's threading mode,
 * plus the Caffeine-backed factory that creates per-cache internals. That factory combines the
 * default provider with any per-cache-name providers found in the context.
 */
package ru.ralvetro.cache.async.config;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnThreading;
import org.springframework.boot.autoconfigure.thread.Threading;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Role;

import ru.ralvetro.cache.async.cache.AsyncCache;
import ru.ralvetro.cache.async.cache.CacheKeyProvider;
import ru.ralvetro.cache.async.cache.internal.AsyncCacheInternalFactory;
import ru.ralvetro.cache.async.cache.internal.caffeine.CaffeineAsyncCacheInternalFactory;
import ru.ralvetro.cache.async.executor.CacheLoadingExecutorProvider;
import ru.ralvetro.cache.async.executor.ExecutorProvider;
import ru.ralvetro.cache.async.executor.impl.PlatformExecutorProvider;
import ru.ralvetro.cache.async.executor.impl.VirtualExecutorProvider;
import ru.ralvetro.cache.async.metric.CacheMetrics;
import ru.ralvetro.cache.async.props.AsyncCachePropsProvider;
import ru.ralvetro.cache.async.props.AsyncCacheableProps;
import ru.ralvetro.cache.async.warmup.WarmUpService;

/**
 * Imported classes are registered as beans directly, even when they are not public, as with the
 * aspect and warm-up config.
 */
@Import({
        AsyncCache.class,
        AsyncCacheManager.class,
        AsyncCacheableAspect.class,
        AsyncCachePropsProvider.class,
        CacheKeyProvider.class,
        CacheMetrics.class,
        WarmUpAsyncCacheableConfig.class,
        WarmUpService.class
})
@EnableConfigurationProperties({AsyncCacheableProps.class})
@ComponentScan
public class BeansConfiguration {

    // Lazy and infrastructure-role, so the executor providers are created only when the factory
    // first needs them.
    @Lazy
    @Configuration
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    static class ExecutorProviderConfiguration {

        @Bean(ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME)
        @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
        @ConditionalOnThreading(Threading.PLATFORM)
        @ConditionalOnMissingBean(value = ExecutorProvider.class, name = ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME)
        public ExecutorProvider platformExecutorProvider() {
            return new PlatformExecutorProvider();
        }

        @Bean(ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME)
        @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
        @ConditionalOnThreading(Threading.VIRTUAL)
        @ConditionalOnMissingBean(value = ExecutorProvider.class, name = ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME)
        public ExecutorProvider virtualExecutorProvider() {
            return new VirtualExecutorProvider();
        }
    }

    @Lazy
    @Configuration
    static class AsyncCacheInternalConfiguration {

        /**
         * Created only when Caffeine is on the classpath, since the factory builds Caffeine
         * caches.
         */
        @Bean
        @ConditionalOnClass(AsyncLoadingCache.class)
        public AsyncCacheInternalFactory asyncCacheInternalFactory(
                @Qualifier(ExecutorProvider.DEFAULT_EXECUTOR_PROVIDER_BEAN_NAME) ExecutorProvider defaultExecutorProvider,
                List<CacheLoadingExecutorProvider> cacheLoadingExecutorProviders) {
            // Collectors.toMap throws IllegalStateException if two providers declare the same
            // cache name, so startup fails on duplicates rather than picking one of them.
            Map<String, ExecutorProvider> executorProvidersMap = cacheLoadingExecutorProviders.stream()
                    .collect(Collectors.toMap(
                            CacheLoadingExecutorProvider::getCacheName,
                            CacheLoadingExecutorProvider::getExecutorProvider));
            return new CaffeineAsyncCacheInternalFactory(defaultExecutorProvider, executorProvidersMap);
        }
    }
}
